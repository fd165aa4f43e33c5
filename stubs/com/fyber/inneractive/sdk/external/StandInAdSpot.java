// Stand-in for the DT Exchange SDK ad spot: a request fills (at no reported price) once the SDK is
// initialized, else fails with SDK_NOT_INITIALIZED. Results arrive on the main looper.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

class StandInAdSpot implements InneractiveAdSpot {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InneractiveUnitController controller;
    private RequestListener listener;
    private String requestedSpotId = "";
    private boolean ready = false;
    private boolean destroyed = false;

    @Override
    public void addUnitController(InneractiveUnitController controller) {
        this.controller = controller;
        controller.attachSpot(this);
    }

    @Override
    public RequestListener getRequestListener() {
        return listener;
    }

    @Override
    public void setRequestListener(RequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void requestAd(final InneractiveAdRequest request) {
        requestedSpotId = request.getSpotId();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (!InneractiveAdManager.wasInitialized()) {
                    listener.onInneractiveFailedAdRequest(StandInAdSpot.this, InneractiveErrorCode.SDK_NOT_INITIALIZED);
                    return;
                }
                ready = true;
                listener.onInneractiveSuccessfulAdRequest(StandInAdSpot.this);
            }
        });
    }

    @Override
    public boolean isReady() {
        return ready && !destroyed;
    }

    /** A full-screen ad is used up by its show. */
    void consume() {
        ready = false;
    }

    @Override
    public String getRequestedSpotId() {
        return requestedSpotId;
    }

    @Override
    public InneractiveUnitController getSelectedUnitController() {
        return controller;
    }

    @Override
    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
    }
}
