package app.admon2;

import adunit.AdUnit;
import adunit.AppOpenAdUnit;
import adunit.BannerAdUnit;
import adunit.InterstitialAdUnit;
import adunit.RewardedAdUnit;

import java.util.HashMap;
import java.util.List;

/**
 * The MAX platform the placement adapters drive (the MAX controller's maxPlatform): the SDK
 * lifecycle and consent, the ad objects per format, and the name / ad unit id maps each format
 * keeps. A Java interface, so the adapters can read the get* members as properties
 * (maxPlatform.appOpenNameToAdUnitMap).
 */
public interface AdPlatformBridge {

    // -- Global SDK lifecycle

    /** Starts the SDK; a non-empty list restricts start-up to those ad unit ids. */
    void initialize(List<String> userIdToSet);

    void showMediationDebugger();

    void initializeAmazon(String appId);

    void updateUserIdentifier(String syncId);

    // -- Consent

    void grantConsent();

    void revokeConsent();

    boolean isDoNotSell();

    boolean hasUserConsent();

    // -- Banner

    void bannerCreateAdView(BannerAdUnit adUnit, boolean initiatedOnRemoteConfig);

    boolean bannerLoad(BannerAdUnit adUnit, boolean initiatedOnRemoteConfig, boolean initializeAdObjOnNullAdView);

    /** Loads without stopping the view's auto refresh. */
    default boolean bannerLoad(BannerAdUnit adUnit, boolean initiatedOnRemoteConfig) {
        return bannerLoad(adUnit, initiatedOnRemoteConfig, false);
    }

    boolean bannerShow(BannerAdUnit adUnit, boolean addToContainer);

    /** Shows and keeps the view's auto refresh running. */
    default boolean bannerShow(BannerAdUnit adUnit) {
        return bannerShow(adUnit, false);
    }

    boolean bannerHide(BannerAdUnit adUnit);

    void bannerAdjustHeight(BannerAdUnit adUnit, double height, int index, double loadedCpm,
                            String networkName, String waterfallName, boolean isInDynamicMode);

    void bannerChangePosition(BannerAdUnit adUnit, boolean onTheTop);

    void bannerStopAutoRefresh(BannerAdUnit adUnit);

    void bannerShowOverlay();

    void bannerHideOverlay();

    boolean bannerSetDynamicBids(BannerAdUnit adUnit, String bidPrice, String loadedNetworkName, boolean isEnabled);

    /** Sets ceiling and floor without disabling precaching. */
    default boolean bannerSetDynamicBids(BannerAdUnit adUnit, String bidPrice, String loadedNetworkName) {
        return bannerSetDynamicBids(adUnit, bidPrice, loadedNetworkName, false);
    }

    // -- Interstitial

    List<String> getInterstitialInitializedPlacementNames();

    void interstitialCreateAdObj(InterstitialAdUnit adUnit);

    boolean interstitialIsReady(InterstitialAdUnit adUnit);

    boolean interstitialSetDynamicBids(InterstitialAdUnit adUnit, String bidPrice, String loadedNetworkName, boolean isEnabled);

    boolean interstitialLoad(InterstitialAdUnit adUnit, boolean isRetry);

    boolean interstitialShow(InterstitialAdUnit adUnit);

    void interstitialDestroy(InterstitialAdUnit adUnit);

    // -- Video

    void videoCreateAdObj(RewardedAdUnit adUnit);

    boolean videoIsReady(RewardedAdUnit adUnit);

    boolean videoLoad(RewardedAdUnit adUnit, boolean isRetry);

    boolean videoShow(RewardedAdUnit adUnit);

    void videoDestroy(RewardedAdUnit adUnit);

    // -- App open

    void appOpenCreateAdObj(AppOpenAdUnit adUnit);

    boolean appOpenIsReady(AppOpenAdUnit adUnit);

    boolean appOpenLoad(AppOpenAdUnit adUnit);

    boolean appOpenShow(AppOpenAdUnit adUnit);

    // -- Maps (banner)

    void updateBannerAdUnitIdToNameMap(String adUnitId, String name);

    void updateBannerNameToAdUnitMap(String name, BannerAdUnit adUnit);

    AdUnit getBannerAdUnitForAdUnitId(String adUnitId);

    String getBannerNameForAdUnitId(String adUnitId);

    BannerAdUnit getBannerAdUnitForName(String name);

    BannerAdUnit getBannerAdUnitWithNullAdView();

    HashMap<String, BannerAdUnit> getBannerNameToAdUnitMap();

    int getBannerNumberOfAdUnitsInitialised();

    // -- Maps (interstitial)

    void updateInterstitialAdUnitIdToNameMap(String adUnitId, String name);

    void updateInterstitialNameToAdUnitMap(String name, InterstitialAdUnit adUnit);

    AdUnit getInterstitialAdUnitForAdUnitId(String adUnitId);

    String getInterstitialNameForAdUnitId(String adUnitId);

    InterstitialAdUnit getInterstitialAdUnitForName(String name);

    InterstitialAdUnit getInterstitialAdUnitWithNullAdObj();

    InterstitialAdUnit getInterstitialAdUnitWithLastInitializedAdObj();

    HashMap<String, InterstitialAdUnit> getInterstitialNameToAdUnitMap();

    int getInterstitialNumberOfAdUnitsInitialised();

    // -- Maps (video)

    void updateVideoAdUnitIdToNameMap(String adUnitId, String name);

    void updateVideoNameToAdUnitMap(String name, RewardedAdUnit adUnit);

    AdUnit getVideoAdUnitForAdUnitId(String adUnitId);

    String getVideoNameForAdUnitId(String adUnitId);

    RewardedAdUnit getVideoAdUnitForName(String name);

    HashMap<String, RewardedAdUnit> getVideoNameToAdUnitMap();

    // -- Maps (app open)

    void updateAppOpenAdUnitIdToNameMap(String adUnitId, String name);

    void updateAppOpenNameToAdUnitMap(String name, AppOpenAdUnit adUnit);

    AdUnit getAppOpenAdUnitForAdUnitId(String adUnitId);

    AppOpenAdUnit getAppOpenAdUnitForName(String name);

    String getAppOpenNameForAdUnitId(String adUnitId);

    HashMap<String, AppOpenAdUnit> getAppOpenNameToAdUnitMap();
}
