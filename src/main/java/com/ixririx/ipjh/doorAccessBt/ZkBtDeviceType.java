/*
 * Maps numeric device codes to device kinds, each paired with a string resource for its display
 * name.
 */
package com.ixririx.ipjh.doorAccessBt;

import com.ixririx.ipjh.R;

public enum ZkBtDeviceType {
    UNKNOWN_DEVICE(0x101, R.string.unknownDevice),
    BIO_SWITCH(0x1101, R.string.bioSwitch),
    BIO_LOCK(0x1110, R.string.bioLock),
    IX8(0x1001, R.string.ix8),
    MA300(0x1002, R.string.ma300);

    private int code;
    private int nameResId;

    ZkBtDeviceType(int code, int nameResId) {
        this.code = code;
        this.nameResId = nameResId;
    }

    /**
     * Linear scan over all constants; e.g. 0x1002 yields MA300, while any unlisted code yields
     * UNKNOWN_DEVICE rather than null.
     */
    public static ZkBtDeviceType fromCode(int code) {
        for(ZkBtDeviceType type : ZkBtDeviceType.values()) {
            if(type.getCode() == code) {
                return type;
            }
        }
        return UNKNOWN_DEVICE;
    }
    public int getCode() {
        return this.code;
    }

}
