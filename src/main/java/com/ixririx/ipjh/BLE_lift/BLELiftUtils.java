package com.ixririx.ipjh.BLE_lift;

import android.util.Log;

import java.util.Random;

/**
 * Builders for packets as raw hex strings. Each result is passed through hexToBytes, so every part
 * has to be an even number of hex digits.
 */
public class BLELiftUtils {

    public static byte[] buildRandomIdPacket(String unit, String startString, String endString) {
        int start = Integer.parseInt(startString);
        int end = Integer.parseInt(endString);
        Random rand = new Random();
        // end is exclusive and must be greater than start, otherwise nextInt throws. For example,
        // start 100 and end 200 picks a value from 100 to 199.
        int tenantNum = start + rand.nextInt(end - start);
        String hex = Integer.toHexString(tenantNum);
        //make string 3 bytes length
        int length = hex.length();
        // Pads the value to six hex digits (three bytes), so 255 becomes "0000ff". Values above
        // 0xFFFFFF are not cut down and make the packet longer.
        if (length < 6) {
            for (int i=0; i<6-length; i++) {
                hex = "0" + hex;
            }
        }

        // Debugging only
        Log.d("BLELiftUtils", "start in string: " + startString);
        Log.d("BLELiftUtils", "end in string: " + endString);
        Log.d("BLELiftUtils", "start in int: " + start);
        Log.d("BLELiftUtils", "end in int: " + end);
        Log.d("BLELiftUtils", "random id: " + tenantNum);
        Log.d("BLELiftUtils", "random id hex: " + hex);
        // unit goes in verbatim and must already be hex with an even length.
        String data = "D406" + unit + "000000" + hex;
        byte[] bytedata = hexToBytes(data);
        return bytedata;
    }

    public static byte[] buildIdPacket(int tenantNum) {

        String hex = Integer.toHexString(tenantNum);

        //make string 3 bytes length
        int length = hex.length();
        if (length < 6) {
            for (int i=0; i<6-length; i++) {
                hex = "0" + hex;
            }
        }

        String data = "A30401" + hex;
        byte[] bytedata = hexToBytes(data);
        return bytedata;
    }

    /**
     * access "1" to "15" map to 0x01 to 0x0F. "16" keeps the initial "10", and any other value
     * falls back to "01". A null access throws.
     */
    public static byte[] buildAccessModePacket(String group, String access) {
        String accessID = "10";
        switch (access) {
            case "1":
                accessID = "01";
                break;
            case "2":
                accessID = "02";
                break;
            case "3":
                accessID = "03";
                break;
            case "4":
                accessID = "04";
                break;
            case "5":
                accessID = "05";
                break;
            case "6":
                accessID = "06";
                break;
            case "7":
                accessID = "07";
                break;
            case "8":
                accessID = "08";
                break;
            case "9":
                accessID = "09";
                break;
            case "10":
                accessID = "0A";
                break;
            case "11":
                accessID = "0B";
                break;
            case "12":
                accessID = "0C";
                break;
            case "13":
                accessID = "0D";
                break;
            case "14":
                accessID = "0E";
                break;
            case "15":
                accessID = "0F";
                break;
            case "16":
                break;
            default:
                accessID = "01";
                break;
        }

        String data = "D102" + group + accessID;
        byte[] bytedata = hexToBytes(data);

        return bytedata;
    }

    public static byte[] buildClearModePacket(String group) {
        // A mode byte of 00 clears the group.
        String data = "D102" + group + "00";
        byte[] bytedata = hexToBytes(data);

        return bytedata;
    }

    public static byte[] buildDeleteAllPacket() {
        byte[] bytedata = hexToBytes("A304FF");
        Log.d("BLELiftUtils", "deleted all id");

        return bytedata;
    }

    /**
     * Expects an even length. An odd length throws at charAt(i+1), and a non-hex character turns
     * into -1 and corrupts the byte.
     */
    private static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }
}
