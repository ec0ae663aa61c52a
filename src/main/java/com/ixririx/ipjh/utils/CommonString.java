/*
 * Turns the server's code strings into display labels and month numbers into three-letter
 * abbreviations.
 */
package com.ixririx.ipjh.utils;

 public final class CommonString {

    /**
     * Matching is case-sensitive, so "tenant" is returned unchanged. A null relation throws
     * NullPointerException, as a String switch calls hashCode.
     */
    public static String toRelationLabel (String relation) {
        switch (relation) {
            case "TENANT":
                return "Tenant";
            case "OWNER":
                return "Owner";
            case "VACANT":
                return "Vacant";
            case "FAMILY":
                return "Family";
            case "FRIEND":
                return "Friend";
            case "MASTERTENANT":
                return "Master Tenant";
            case "TENANTFAMILY":
                return "Tenant's Family";
            case "TENANTFRIEND":
                return "Tenant's Friend";
            case "MAID":
                return "Maid";
            case "NON_MEMBER":
                return "Non-Member";
            default:
                // Unknown codes pass through as they are, so new server values still show as
                // something.
                return relation;
        }
    }

    public static String toFrequencyLabel (String frequency) {
        switch (frequency) {
            case "ONE":
                return "One Time";
            case "MULTIPLE":
                return "Multiple in-out";
            case "REGULAR":
                return "Recurring";
            default:
                return frequency;
        }
    }

    /**
     * Months are 1-based: 1 gives "JAN" and 12 gives "DEC". Anything outside 1 to 12, such as 0 or
     * 13, gives an empty string.
     */
    public static String toMonthAbbr (int month) {
        switch (month) {
            case 1:
                return "JAN";
            case 2:
                return "FEB";
            case 3:
                return "MAR";
            case 4:
                return "APR";
            case 5:
                return "MAY";
            case 6:
                return "JUN";
            case 7:
                return "JUL";
            case 8:
                return "AUG";
            case 9:
                return "SEP";
            case 10:
                return "OCT";
            case 11:
                return "NOV";
            case 12:
                return "DEC";
            default:
                return "";
        }
    }
}
