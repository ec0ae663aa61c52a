package myidsdk;

/**
 * What MyID reads from a MyKad (JPN-1-1): name, IC number, passport number and gender ("L" male,
 * "P" female).
 */
public class CardInfo {
    private final String name;
    private final String idNumber;
    private final String passport;
    private final String gender;

    public CardInfo(String name, String idNumber, String passport, String gender) {
        this.name = name;
        this.idNumber = idNumber;
        this.passport = passport;
        this.gender = gender;
    }

    public String getName() {
        return name;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getPassport() {
        return passport;
    }

    public String getGender() {
        return gender;
    }
}
