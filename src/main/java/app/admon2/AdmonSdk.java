package app.admon2;

import ad.bridge.AdmonConfigWrapper;
import ad.bridge.AutomationController;
import ad.bridge.AutomationManager;
import app.adcallbacks.AdEventListener;
import app.adcallbacks.AdSessionListener;
import app.adcallbacks.AdUiListener;
import app.admon.settings.FeatureController;
import app.audio.AudioManager2;

/**
 * The game's ad SDK ("Admon"). The host sets its listeners, hands it its settings through
 * initialize, and then tells it the game's events (onAction), the puzzle number and the app's
 * pauses and resumes. The SDK's parts reach each other through the one instance: the settings
 * (admonConfig), mediation, the feature modules, audio ads, the session's application data and
 * the platform helpers.
 *
 * Reached as AdmonSdk.instance / getInstance(), AdmonSdk.Companion and AdmonSdk.SdkSingleton; the
 * getters serve both the property and the call form from Kotlin.
 */
public class AdmonSdk {

    public static final AdmonSdk instance = new AdmonSdk();

    public static AdmonSdk getInstance() {
        return instance;
    }

    /** The same instance for callers that reach it as AdmonSdk.Companion. */
    public static final class Companion {
        public static final AdmonSdk instance = AdmonSdk.instance;

        public static AdmonSdk getInstance() {
            return AdmonSdk.instance;
        }

        private Companion() {
        }
    }

    /** The same instance for callers that reach it as AdmonSdk.SdkSingleton. */
    public static final class SdkSingleton {
        public static final AdmonSdk instance = AdmonSdk.instance;

        public static AdmonSdk getInstance() {
            return AdmonSdk.instance;
        }

        private SdkSingleton() {
        }
    }

    private volatile AdSettings admonConfig;
    private AdmonMediation mediation;
    private FeatureController featureController;
    private AudioManager2 audioMediation;
    private ApplicationData applicationData;
    private UtilPlatform utilPlatform;
    private final AutomationController automationController = new AutomationController();

    private volatile AdEventListener mediationListeners;
    private volatile AdSessionListener audioMediationListeners;
    private volatile AdUiListener featureListeners;

    private volatile boolean initialized = false;
    private volatile boolean initializing = false;

    protected AdmonSdk() {
    }

    /**
     * The listeners hear the SDK's events from then on; any of them may be null.
     */
    public void setCallbacks(AdEventListener mediationListeners, AdSessionListener audioMediationListeners,
                             AdUiListener featureListeners) {
        this.mediationListeners = mediationListeners;
        this.audioMediationListeners = audioMediationListeners;
        this.featureListeners = featureListeners;
    }

    /**
     * Starts the SDK once: keeps the settings (wrapped so that automation overrides apply),
     * builds the parts, starts automation, then starts tracking, the features with the history
     * store, mediation with the user's consent and audio ads in the background. The SDK counts
     * as initialized when all of them ran; the listeners then hear onInitialized, or
     * onInitializationFailed when a step threw.
     */
    public synchronized void initialize(AdSettings settings) {
        if (initialized || initializing || settings == null) {
            return;
        }
        initializing = true;
        admonConfig = settings instanceof AdmonConfigWrapper ? settings : new AdmonConfigWrapper(settings);
        getUtilPlatform();
        getApplicationData().initialize(admonConfig);
        getMediation();
        getFeatureController();
        getAudioMediation();
        automationController.initialize();
        AdmonSdkTasks.INSTANCE.start(this);
    }

    /** Called by the start-up task when every part has started. */
    void onStarted() {
        initializing = false;
        initialized = true;
    }

    /** Called by the start-up task when a part threw, so a later initialize may try again. */
    void onStartFailed() {
        initializing = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public AdSettings getAdmonConfig() {
        return admonConfig;
    }

    public synchronized AdmonMediation getMediation() {
        if (mediation == null) {
            mediation = new AdmonMediation();
        }
        return mediation;
    }

    public synchronized FeatureController getFeatureController() {
        if (featureController == null) {
            featureController = new FeatureController();
        }
        return featureController;
    }

    public synchronized AudioManager2 getAudioMediation() {
        if (audioMediation == null) {
            audioMediation = new AudioManager2();
        }
        return audioMediation;
    }

    public synchronized ApplicationData getApplicationData() {
        if (applicationData == null) {
            applicationData = new ApplicationData();
        }
        return applicationData;
    }

    public synchronized UtilPlatform getUtilPlatform() {
        if (utilPlatform == null) {
            utilPlatform = new UtilPlatform();
        }
        return utilPlatform;
    }

    public AdEventListener getMediationListeners() {
        return mediationListeners;
    }

    public AdSessionListener getAudioMediationListeners() {
        return audioMediationListeners;
    }

    public AdUiListener getFeatureListeners() {
        return featureListeners;
    }

    public AutomationController getAutomationController() {
        return automationController;
    }

    /** True while the QA automation server runs (automation on, test mode, odd build). */
    public boolean isAutomationRunning() {
        return automationController.getIsAutomationRunning();
    }

    /** Health events are sent from test builds and automation runs. */
    public boolean isHealthTrackingEnabled() {
        AdSettings config = admonConfig;
        return config != null && (config.testMode() || isAutomationRunning());
    }

    /** The CPM that automation set for a post-bid ad unit, or "". */
    public String getDalvaVelAdUnitCpm(String adUnitName) {
        return AutomationManager.Companion.getInstance().getDalvaVelAdUnitCpm(adUnitName);
    }

    /**
     * A game event as JSON (screen change, puzzle clear, purchase, ad opportunity, popup
     * dismissed, word clear), handed to the parts that act on it.
     */
    public void onAction(String json) {
        AdmonSdkTasks.INSTANCE.onAction(this, json);
    }

    public void setPuzzleNum(int puzzleNum) {
        getApplicationData().setPuzzle(puzzleNum);
    }

    public void onAppPause(boolean isFinishing) {
        AdmonSdkTasks.INSTANCE.onAppPause(this, isFinishing);
    }

    public void onAppResume(boolean fromBackground) {
        AdmonSdkTasks.INSTANCE.onAppResume(this, fromBackground);
    }

    /** Stores the pause time and adds the session's length to the time since each ad closed. */
    public void checkAndSetAppPauseParams() {
        AdmonSdkTasks.INSTANCE.checkAndSetAppPauseParams(this);
    }

    /** Stores the resume time, from which the time since each ad closed counts on. */
    public void checkAndSetAppResumeParams() {
        AdmonSdkTasks.INSTANCE.checkAndSetAppResumeParams(this);
    }

    /**
     * Seconds of app time since the last close of an ad type: 1 interstitial, 3 rewarded video,
     * 4 app open, 5 mid-puzzle, 7 screen transition (from mediation) and 6 audio; 0 for others.
     */
    public long getTimeSinceLastClose(int adType) {
        switch (adType) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
                return getMediation().getTimeSinceLastClose(adType);
            case 6:
                return getAudioMediation().getTimeSinceLastAudio();
            default:
                return 0L;
        }
    }
}
