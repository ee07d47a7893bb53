/*
 * Checked exception whose message defaults to "Rejected" when given null.
 */
package app.device;

public class RejectedException extends Exception {
    public RejectedException(String message) {
        super(message == null ? "Rejected" : message);
    }
}
