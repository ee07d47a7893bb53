/*
 * Adapts a Kotlin no-argument function to Runnable; each call to run invokes the stored callback
 * once and discards whatever it returns.
 */
package app.ecu;

import kotlin.jvm.functions.Function0;

public final class CallbackRunnable implements Runnable {
    public final int selector;
    public final Function0<?> callback;

    /**
     * The callback is stored without a null check, so a null callback makes run throw
     * NullPointerException.
     */
    public CallbackRunnable(int selector, Function0<?> callback) {
        this.selector = selector;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Every selector value, including unknown ones, runs callback.invoke(); the selector does not
        // change behaviour.
        switch (this.selector) {
            case 0: {
                this.callback.invoke();
                break;
            }
            case 1: {
                this.callback.invoke();
                break;
            }
            default: {
                this.callback.invoke();
                break;
            }
        }
    }
}
