/*
 * Final subclass that adds no behavior and only passes a binder, an interface name and an integer
 * id to its parent constructor.
 */
package app.ads;

import android.os.IBinder;

import com.google.android.gms.internal.ads.hh;

public final class BinderProxy extends hh {
    public BinderProxy(IBinder binder, String interfaceName, int stubId) {
        super(binder, interfaceName, stubId);
    }
}
