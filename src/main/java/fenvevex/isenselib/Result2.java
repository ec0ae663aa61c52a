package fenvevex.isenselib;

/**
 * Public holder pairing a status flag with name, ic, address, nationality and type; the
 * constructor stores each argument unchanged.
 */
public class Result2 {
    public boolean status;
    public String name;
    public String ic;
    public String address;
    public String nationality;
    public int type;

    public Result2(boolean status, String name, String ic, String address, String nationality, int type) {
        this.status = status;
        this.name = name;
        this.ic = ic;
        this.address = address;
        this.nationality = nationality;
        this.type = type;

    }
}
