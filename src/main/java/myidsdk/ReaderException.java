package myidsdk;

/**
 * A failed MyID call; the message holds its error code.
 */
public class ReaderException extends Exception {

    public ReaderException(int code, String message) {
        super(message + " [" + code + "]");
    }
}
