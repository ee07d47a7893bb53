/*
 * Stands in for an ad loader when Play services are missing or out of date: it reports no adapter
 * name or response id and never loading, and each load request only logs a warning and posts a
 * failure notification to the main thread.
 */
package app.ads;

import adutil.AdLog;
import adutil.Handlers;

public final class OutdatedServicesCallback extends ActMainLoadOwner {
    public final RemoteListener listener;

    public OutdatedServicesCallback(RemoteListener callback) {
        this.listener = callback;
    }

    @Override
    public final String getAdapterName() {
        return null;
    }

    @Override
    public final String getResponseId() {
        return null;
    }

    @Override
    public final void loadAds(AdRequestData location, int position) {
        AdLog.warn("This app is using a lightweight version of the Google Mobile Ads SDK that requires the latest Google Play services to be installed, but Google Play services is either missing or out of date.");
        // Kind 0 makes the posted task call onFailure(1) on listener.state, so the caller hears of
        // the failure asynchronously rather than inside this call.
        Handlers.main.post(new TaskDispatcher(0, this));
    }

    @Override
    public final boolean isLoading() {
        return false;
    }

    @Override
    public final void loadAd(AdRequestData objectWrapper) {
        loadAds(objectWrapper, 1);
    }
}
