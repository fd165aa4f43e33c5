package adapter.bidmachine;

import java.util.Map;

import app.mediation.model.PlacementInfo;

/**
 * One network's ads for the external waterfall (also imported as AdAdapter). An instance is made
 * per load request; a load returns true when the request went out, and the result arrives later
 * through the format's External*Adapter. A Java interface, so the adapters may implement the
 * getters as functions while callers read them as properties ({@code bannerView}, {@code extraInfo}).
 */
public interface AdNetworkAdapter {
    boolean loadAdViewAd(PlacementInfo placementInfo);

    boolean loadInterstitialAd(PlacementInfo placementInfo);

    boolean loadRewardedAd(PlacementInfo placementInfo);

    void showInterstitialAd(String placementId);

    void showRewardedAd(String placementId);

    void destroyBanner();

    void destroyInterstitial();

    void destroyRewarded();

    /** Stamps the load request time (seconds) with the current time. */
    void setLoadRequestTime();

    void setLoadSuccessTime();

    long getLoadRequestTime();

    long getLoadSuccessTime();

    /** Counts how often a loaded ad of this adapter was passed over for another network's ad. */
    void incrementNotShownCount();

    int getNotShowCount();

    /** Extras for MAX (for example "creative_id"); empty when there are none. */
    Map<String, String> getExtraInfo();

    /** The loaded banner's view, or null while none is loaded. */
    Object getBannerView();

    /**
     * The price the shown ad actually cleared at, for the format (1 interstitial, 2 banner, 3
     * rewarded); -1.0 when the network does not report one, so the placement's CPM stands.
     */
    default double getActualShownCpm(int adFormat) {
        return -1.0;
    }

    /** Tells the network that its banner is now on screen, for networks that show on demand. */
    default void sendBannerShowCall() {
    }
}
