package fenvevex.isenselib;

import java.io.Serializable;

/**
 * Serializable holder for the card fields that OCRCardReader fills in.
 */
public class OCRCardDetails implements Serializable {

    public String name;

    public String ic;

    public String nationality;

    public String address;

    public int type;

}
