package com.ixririx.ipjh.merchant_getset;

/**
 * A store the user marked as a favourite.
 */
public class Getsetfav {
    private String storeId, name, address, distance, storeLogo;

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setStoreLogo(String storeLogo) {
        this.storeLogo = storeLogo;
    }
}
