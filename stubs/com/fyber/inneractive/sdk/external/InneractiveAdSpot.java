// Stand-in for the DT Exchange SDK ad spot: one ad request with its unit controller.
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdSpot {
    interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    void addUnitController(InneractiveUnitController controller);

    RequestListener getRequestListener();

    void setRequestListener(RequestListener listener);

    void requestAd(InneractiveAdRequest request);

    boolean isReady();

    /** The spot id of the last request. */
    String getRequestedSpotId();

    InneractiveUnitController getSelectedUnitController();

    void destroy();
}
