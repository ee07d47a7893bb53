/*
 * Holds the working values of EcuFileService.runTransfer while it is suspended, with owner naming
 * the service whose runTransfer is re-entered. When the awaited work finishes, resumeWith records
 * the outcome and flag, then calls runTransfer again with this same object as its last argument.
 * It returns whatever that call returns.
 */
package app.ecu;

import com.pelderex.vespadiag.ui.ActMain;

import coroutine.ContinuationBase;
import app.device.DeviceLink;
import jvm.ValueRef;

import java.io.InputStream;
import java.io.Serializable;

public final class CoroutineState extends ContinuationBase {
    public final EcuFileService  owner;
    public       int             index;
    public       int             attempt;
    public       int             total;
    public       int             pos;
    public       int             len;
    public       long            lastMs;
    public       long            timeoutMs;
    public       int             step;
    public       int             mark;
    public       int             count;
    public       boolean         done;
    public       Object          result;
    public       Serializable    flags2;
    public       ActMain         activity;
    public       InputStream     payload;
    public       ValueRef        reader;
    public       long            offset;
    public       DeviceLink      buffer;
    public       byte[]          bytes;
    public       int             start;
    public       int             end;
    public       int             limit;
    public       int             retries;
    public       int             flags;

    /**
     * The calling continuation goes to ContinuationBase. Every field except owner starts at its
     * Java default (0, false or null).
     */
    public CoroutineState(EcuFileService ecuFileService, ContinuationBase continuation) {
        super(continuation);
        this.owner = ecuFileService;
    }

    @Override
    public final Object resumeWith(Object outcome) {
        // store the outcome and set the sign bit of the flags before calling back in
        this.result = outcome;
        this.flags |= 0x80000000;
        return this.owner.runTransfer(null, null, null, false, this);
    }
}
