/*
 * Checked exception; only the one-argument constructor replaces a null message with "Timeout".
 */
package app.device;

public final class IsoTimeoutException extends Exception {
    public IsoTimeoutException(String message) {
        super(message == null ? "Timeout" : message);
    }

    public IsoTimeoutException(String message, int ignored) {
        super(message);
    }
}
