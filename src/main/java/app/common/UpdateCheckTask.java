package app.common;


import java.io.IOException;

import app.billing.BillingManager;
import app.billing.UpdateCheckObserver;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer of the direct version-file request (kind 16): a failure only ends the check (AppActionCoroutine 3),
 * a response is checked on the main thread (AppActionCoroutine 4).
 */
public final class UpdateCheckTask implements Callback {
    public final int kind;
    public final UpdateCheckObserver observer;

    public UpdateCheckTask(int kind, UpdateCheckObserver observer) {
        this.kind = kind;
        this.observer = observer;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        BillingManager.launchJob(new AppActionCoroutine(e, observer, null, 3));
    }

    /**
     * Runs on OkHttp's thread: the (small) version file is read here, so the main thread that shows
     * the dialog does no network reads.
     */
    @Override
    public void onResponse(Call call, Response response) {
        Response buffered;
        try {
            buffered = response.newBuilder().body(response.peekBody(1024 * 1024)).build();
        } catch (IOException e) {
            response.close();
            onFailure(call, e);
            return;
        }
        response.close();
        BillingManager.launchJob(new AppActionCoroutine(buffered, observer, null, 4));
    }
}
