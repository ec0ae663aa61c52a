package com.ixririx.ipjh.doorAccessBt;

/**
 * GATT names of the ZK door devices, in the lower-case form that UUID.toString() gives, since
 * they are compared with it. The vendor's values are not in the project; these are those of the
 * Nordic UART service, the common serial-over-GATT profile that this layout matches: the
 * commands are written to one characteristic and the replies come as notifications on the other.
 */
public class BioBTGattAttributes
{
    /**
     * The service the devices advertise, also the scan filter.
     */
    public static final String SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * The characteristic the commands are written to.
     */
    public static final String CHARACTERISTIC_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
}
