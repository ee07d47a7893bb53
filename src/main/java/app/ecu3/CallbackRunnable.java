package app.ecu3;

public final class CallbackRunnable implements Runnable {
    public final int selector;
    public final o9.a_2 callback;

    public CallbackRunnable(int i, o9.a_2 callback) {
        this.selector = i;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Every selector value, including unknown ones, runs callback.c(); the selector does not
        // change behaviour.
        switch (this.selector) {
            case 0: {
                this.callback.c();
                break;
            }
            case 1: {
                this.callback.c();
                break;
            }
            default: {
                this.callback.c();
                break;
            }
        }
    }
}
