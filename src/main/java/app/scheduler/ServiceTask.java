/*
 * Carries one of two service operations to run later against the service's app context, replying
 * through the given callback. Kind 0 sends a request to the remote service client, and any other
 * kind answers with the app's debug flag. The callback passed to the constructor is the listener
 * or receiver in both cases.
 */
package app.scheduler;

import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

// Kind 0 sends a request through the service client; other kinds report the debug flag.
public final class ServiceTask implements Runnable {
    public final int kind;
    public final AppMeasurementDynamiteService service;
    public final com.google.android.gms.internal.measurement.k0_2 callback;

    public ServiceTask(AppMeasurementDynamiteService service, com.google.android.gms.internal.measurement.k0_2 callback, int kind) {
        this.kind = kind;
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ServiceClient client = this.service.z.serviceClient();
                com.google.android.gms.internal.measurement.k0_2 listener = this.callback;
                // The client must be both initialized and active before it builds request info or
                // dispatches a call.
                client.checkInitialized();
                client.checkActive();
                RequestInfo request = client.createRequestInfo(false);
                // The service call wraps the client, the request info and the listener, so the
                // reply reaches the caller's callback.
                client.runOnService(new calls.ServiceCall(client, request, listener, 13, false));
                return;
            default:
                AppMeasurementDynamiteService service = this.service;
                Responder responder = service.z.responder;
                // The responder has to be ready before it can send the result back.
                AppContext.requireReady(responder);
                com.google.android.gms.internal.measurement.k0_2 receiver = this.callback;
                AppContext appContext = service.z;
                // A null debug flag is sent as false, so the callback always gets a definite
                // boolean.
                responder.sendBoolean(receiver, appContext.debugFlag != null && appContext.debugFlag);
                return;
        }
    }
}
