/*
 * Final subclass that passes a binder, interface name and integer id to its parent and adds no
 * methods, so the parent must already supply IInterface's asBinder().
 */
package app.ads;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.ads.hh;

public final class InterfaceBinderProxy extends hh implements IInterface {
    public InterfaceBinderProxy(IBinder binder, String interfaceName, int stubId) {
        super(binder, interfaceName, stubId);
    }
}
