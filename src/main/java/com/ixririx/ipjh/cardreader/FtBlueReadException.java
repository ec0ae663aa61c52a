/*
 * Checked exception that carries only a message.
 */
package com.ixririx.ipjh.cardreader;

public class FtBlueReadException extends Exception {

    public FtBlueReadException(String message) {
        super(message);
    }
}
