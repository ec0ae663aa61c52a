/*
 * Checks a digit string with the Luhn checksum: it walks from the rightmost digit, doubles every
 * second one, and accepts the string when the total is a multiple of 10.
 */
package eghl.sdk;

public class CardValidator extends Object {

    public static boolean isValidLuhn(String value){

        int sum = 0;
        int len = value.length();
        boolean alt = false;

        for (int i = len - 1; i >= 0; i--) {
            String sDigit = value.substring(i, i + 1);
            int tDigit = Integer.parseInt(sDigit, 10);

            // every second digit from the right is doubled
            if (alt) {
                tDigit *= 2;

                if (tDigit > 9) {
                    // For a doubled 7, 14 % 10 + 1 = 5, the same as adding its digits 1 and 4.
                    tDigit = (tDigit % 10) + 1;
                }
            }

            alt = !alt;
            sum += tDigit;
        }

        if (sum % 10 == 0) {
            return true;
        } else {
            return false;
        }

    }


}
