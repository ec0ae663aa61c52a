/*
 * Checked exception type whose one constructor takes just a message string.
 */
package app.errors;

public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
