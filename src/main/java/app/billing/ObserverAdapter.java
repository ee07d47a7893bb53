package app.billing;

import androidx.lifecycle.e0_2;

import app.common.ValueAction;

/**
 * Observer wrapper whose equality and hash follow the callback, so two adapters around equal
 * callbacks count as one observer.
 */
public final class ObserverAdapter implements e0_2 {

    public final ValueAction callback;

    public ObserverAdapter(ValueAction action) {
        callback = action;
    }

    @Override
    public final void a(Object obj) {
        callback.l(obj);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof e0_2 && (obj instanceof ObserverAdapter)) {
            ValueAction other = ((ObserverAdapter) obj).callback;
            return callback.equals(other);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return callback.hashCode();
    }
}
