package app.admon2;

import android.app.Activity;

import app.config.UiConfig;

/**
 * The settings the host gives the SDK at initialize: who the user is, the session's values, the
 * game's runtimes and experiments, and which features are on. The abstract methods are the ones
 * every host answers; the others have the defaults below, which a host overrides where the game
 * differs. A feature that is off by default stays off until the host turns it on.
 */
public abstract class AdSettings {

    // Runtimes and experiments
    public abstract String getRuntime(String key);

    public abstract int getExperimentVariant(String key);

    // The user and the session
    public abstract String syncId();

    public abstract String userEmail();

    public abstract String trackingId();

    public abstract int gameId();

    public abstract boolean testMode();

    public abstract long purchaseTimestamp();

    public abstract long installTimestamp();

    public abstract boolean hasConsent();

    public abstract int walletBalance();

    public abstract String countryCode();

    public abstract String userHashParams();

    public abstract double totalIAPAmount();

    public abstract boolean isSubscriber();

    public boolean isUserNoAdsBuyer() {
        return false;
    }

    public abstract boolean dtBuild();

    public abstract int dtBuildNumber();

    // What the host does for the SDK
    public abstract void trackCounter(String counter, String level1, String level2, String level3,
                                      String level4, String level5, String level6, String level7,
                                      String level8);

    public abstract void logException(Exception exception);

    // Build and store
    public boolean amazonBuild() {
        return false;
    }

    /**
     * The package name of the app the SDK runs in, or "" before an activity is known.
     */
    public String applicationId() {
        Activity activity = ActivityHolder.Companion.getInstance().getActivity();
        return activity != null ? activity.getPackageName() : "";
    }

    public String installSource() {
        return "";
    }

    public boolean automationEnabled() {
        return false;
    }

    /**
     * The port of the QA automation server (AutomationHttpServer), started only when automation
     * is on in a test-mode odd build. The system property admon.automation.port sets it for a
     * run; 8080 otherwise.
     */
    public int automationServerPort() {
        return Integer.getInteger("admon.automation.port", 8080);
    }

    /**
     * Where the tracking records are sent (storage.SyncManager, TrackingSyncWorker). The system
     * property admon.tracking.url sets it for a run.
     */
    public String trackingServerUrl() {
        return System.getProperty("admon.tracking.url", "https://track.example/tracking/rest");
    }

    // Placements the game integrates
    public abstract boolean mediationBannerPlacementAtTop();

    public boolean mediationBannerEnabled() {
        return true;
    }

    public boolean mediationInterstitialEnabled() {
        return true;
    }

    public boolean mediationRewardedVideoEnabled() {
        return true;
    }

    public boolean mediationAppOpenEnabled() {
        return false;
    }

    public boolean canShowXPromoAds() {
        return false;
    }

    public boolean getGameStatusToShowAppOpen() {
        return false;
    }

    /**
     * The rewarded videos a payer may watch in the cool-down feature; -1 sets no limit.
     */
    public int getVideoLimit() {
        return -1;
    }

    /**
     * The game shows its screens in a FlutterActivity, so the force-close button goes over it.
     */
    public boolean isGameOnFlutterActivity() {
        return true;
    }

    /**
     * Top margin in pixels of the force-close X button.
     */
    public int getXButtonPositionFromTop() {
        return 0;
    }

    // Audio ads
    public String[] getAudioTriggerScreens() {
        return new String[0];
    }

    public String[] getAudioContinueScreens() {
        return new String[0];
    }

    public String[] getAudioDiscontinuePopups() {
        return new String[0];
    }

    /**
     * The look of the EvtaVio audio banner for a config id; null keeps the SDK's own.
     */
    public UiConfig getEvtaVioUIConfig(int configId) {
        return null;
    }

    // Features every host sets
    public abstract boolean featureRVCachingEnabled();

    public abstract boolean featureMultipleBannerCachingEnabled();

    public abstract boolean featureITCachingV3Enabled();

    public abstract boolean featurePriceCeilingBannerEnabled();

    public abstract boolean featureDTBuildEnabled();

    public abstract boolean featureEarlyCohortEnabled();

    public abstract boolean featureSelectiveInitEnabled();

    public abstract boolean featureUIDIntegration();

    public abstract boolean featureForceClose();

    public abstract boolean featureSoundTracking();

    // Features that stay off unless the host turns them on
    public boolean featureAdSurfacingBannerEnabled() {
        return false;
    }

    public boolean featureAdSurfacingInterstitialEnabled() {
        return false;
    }

    public boolean featureAdSurfacingVideoEnabled() {
        return false;
    }

    public boolean featureAppOpenEnabled() {
        return false;
    }

    public boolean featureAudioAdsEnabled() {
        return false;
    }

    public boolean featureBelvaVoEnabled() {
        return false;
    }

    public boolean featureDalvaVelEnabled() {
        return false;
    }

    public boolean featureLimitedAdTypesInit() {
        return false;
    }

    public boolean featureRVAfterReward() {
        return false;
    }

    public boolean featureRVCoolDownPayersEnabled() {
        return false;
    }

    public boolean featureReducedRewardedVideoEnabled() {
        return false;
    }

    public boolean featureMemoryTrackingEnabled() {
        return false;
    }

    public boolean featureTallaRaWithAdsEnabled() {
        return false;
    }

    public boolean featureNoAdsPricingEnabled() {
        return false;
    }

    public boolean featureScreenTransitionAdsEnabled() {
        return false;
    }

    public boolean featureItAdsPersonalisationEnabled() {
        return false;
    }

    public boolean featureAdsOnInactivityEnabled() {
        return false;
    }

    public boolean featureConfirmedClickEnabled() {
        return false;
    }

    public boolean featureCustomAdapterEnabled() {
        return false;
    }

    public boolean featureBannerPositioningEnabled() {
        return false;
    }
}
