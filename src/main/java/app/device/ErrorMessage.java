package app.device;

/**
 * The inbox worker passes it unchanged to handleClose.
 */
public final class ErrorMessage extends CanMessage {
    public final int code;
    public final String text;

    public ErrorMessage(String text, int code) {
        this.code = code;
        this.text = text;
    }
}
