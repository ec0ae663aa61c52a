package com.ixririx.ipjh.BLE_lift;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.Arrays;

/**
 * Wraps a native library that turns a MAC-derived seed and a command into an A1 packet.
 * initWithMacAddress must run before any build method.
 */
public class BleEncryptUtils {

    static {
        // Loading happens once, when the class is first used. The vendor's cipher library can't be
        // had off a device: without it the class still loads and only its native calls throw.
        try {
            System.loadLibrary("native.lob");
        } catch (UnsatisfiedLinkError e) {
            Log.w("BLEEncryptUtils", "native.lob: " + e.getMessage());
        }
    }

    private String macAddress = "";
    private BluetoothGattCharacteristic characteristic = null;

    public native void initialize();
    public native String encryptData(long randomHex, long command);
    public native void generateSeed(long seed1, long seed2, long seed3, long seed4, long seed5, long seed6);


    public void initWithMacAddress (final String macAddress ) {
        initialize();
        this.macAddress = macAddress;
        generateSeedFromMac();
    }

    private byte[] hexStringToBytes(String s) {
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for(int i = 0; i < len; i++){
            int start = i * 2;
            data[i] = (byte) Integer.parseInt(s.substring(start, start + 2), 16);}
        return data;
    }


    private String buildA1Packet(long value1, long value2) {


        String onReturnChar = encryptData(value1, value2);
        Log.d("BLEEncryptUtils", "onReturnChar: " + onReturnChar);

        //authenticate
        String[] array = onReturnChar.split(",");

        // The native result must be "a,b" with both parts decimal, otherwise indexing or parsing
        // throws.
        String value_1 = array[0];
        String value_2 = array[1];

        long value_12 = Long.parseLong(value_1);
        long value_22 = Long.parseLong(value_2);

        //to BinaryString
        String strBinary = Integer.toBinaryString((int) value_12);
        String strBinary2 = Integer.toBinaryString((int) value_22);
        Log.d("BLEEncryptUtils", "binary part1: " + strBinary);
        Log.d("BLEEncryptUtils", "binary part2: " + strBinary2);

        //BinaryString to Hex
        long hexNumber = Long.parseLong(strBinary, 2);
        long hexNumber2 = Long.parseLong(strBinary2, 2);

        String returnHex = Long.toHexString(hexNumber).toUpperCase();
        String returnHex2 = Long.toHexString(hexNumber2).toUpperCase();

        // Only a 7-digit result is padded, so shorter ones leave the packet short. For example,
        // 0x1234567 becomes "01234567", but 0xABC stays "ABC".
        if ((returnHex.length() < 8) && (returnHex.length() == 7)) {
            returnHex = "0" + returnHex;
        }

        if ((returnHex2.length() < 8) && (returnHex2.length() == 7)) {
            returnHex2 = "0" + returnHex2;
        }

        Log.d("BLEEncryptUtils", "returnHex: " + returnHex);
        Log.d("BLEEncryptUtils", "returnHex: " + returnHex2);



        String onConvertBiz = "A1" + returnHex + returnHex2;
        Log.d("BLEEncryptUtils", "onConvertBiz: " + onConvertBiz);

        return onConvertBiz;
    }


    public void generateSeedFromMac() {
        String macad = macAddress.toUpperCase();
        Log.d("BLEEncryptUtils", "returnMacAd: " + macad);
        // A MAC needs exactly six colon-separated hex octets. Fewer than six throw at array[5],
        // and any extra octets are ignored.
        String[] numbers = macad.split(":");
        long[] array = new long[numbers.length];
        for (int i=0;i<numbers.length;i++){
            Log.d("BLEEncryptUtils", "returnArray12: " + numbers[i]);
            array[i] = Long.parseLong(numbers[i], 16);
        }

        Log.d("BLEEncryptUtils", "returnArray1: " + Arrays.toString(array));

        generateSeed(array[0], array[1], array[2], array[3], array[4], array[5]);
    }


    public byte[] buildA16010Packet(String command) {

        String commandID = "30656365"; //default 01

        // Unknown commands keep the default id for "1".
        switch (command) {

            case "1": commandID = "30656365";
                break;
            case "2": commandID = "31353832";
                break;
            case "3": commandID = "31396661";
                break;

        }

        String data = "A16010";
        // The replace strips the "A1" prefix, leaving "6010". With the command id and "011E"
        // appended, that is 16 hex digits, split 8 and 8 so each half fits in a long.
        data = data.replace("A1", "").trim();

        data = data + commandID + "011E";

        //split value into two part
        final int length = data.length();
        final int middle = length / 2;
        final String firstPart = data.substring(0, middle);
        final String secondPart = data.substring(middle);

        //convert to unsigned int
        long value1 = Long.parseLong(firstPart, 16);
        long value2 = Long.parseLong(secondPart, 16);



        String authenticated = buildA1Packet(value1, value2);

        byte[] bytedata = hexStringToBytes(authenticated);

        return bytedata;
    }

    public byte[] buildA10601Packet(String command) {

        String commandID = "30656365"; //default 01

        switch (command) {
            case "1": commandID = "30656365";
                break;
            case "2": commandID = "31353832";
                break;
            case "3": commandID = "31396661";
                break;
            case "4": commandID = "32306165";
                break;
            case "5": commandID = "32363434";
                break;
            case "6": commandID = "33303532";
                break;
            case "7": commandID = "33383234";
                break;
            case "8": commandID = "33393432";
                break;
            case "9": commandID = "33666636";
                break;
            case "10": commandID = "34366161";
                break;
            case "11": commandID = "34643565";
                break;
            case "12": commandID = "35326634";
                break;
            case "13": commandID = "35383861";
                break;
            case "14": commandID = "36303563";
                break;
            case "15": commandID = "36383265";
                break;
            case "16": commandID = "36646334";
                break;
        }

        String data = "A10601";
        // The same split applies here: "0601" plus the 8-digit id plus "0100" gives 16 digits, in
        // two 32-bit halves.
        data = data.replace("A1", "").trim();

        data = data + commandID + "0100";

        //split value into two part
        final int length = data.length();
        final int middle = length / 2;
        final String firstPart = data.substring(0, middle);
        final String secondPart = data.substring(middle);


        //convert to unsigned int
        long value1 = Long.parseLong(firstPart, 16);
        long value2 = Long.parseLong(secondPart, 16);




        String authenticated = buildA1Packet(value1, value2);

        byte[] bytedata = hexStringToBytes(authenticated);

        return bytedata;
    }

}
