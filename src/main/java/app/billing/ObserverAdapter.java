/*
 * Adapts a ValueAction to a LiveData Observer and forwards each changed value to it.
 */
package app.billing;

import androidx.lifecycle.Observer;

import app.common.ValueAction;

public final class ObserverAdapter implements Observer {

    public final ValueAction callback;

    public ObserverAdapter(ValueAction action) {
        callback = action;
    }

    @Override
    public final void onChanged(Object value) {
        callback.invoke(value);
    }

    /**
     * Equality and hash follow the wrapped callback, so two adapters over equal callbacks compare
     * equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Observer && (obj instanceof ObserverAdapter)) {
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
