package app.admon2;

import org.json.JSONObject;

import ad.bridge.AutomationManager;
import ad.util.Logger2;
import ad.util.Utils;
import app.admon.settings.FeatureController;
import app.admon.settings.HistoricalClient;
import limitedadtypes.LimitedAdTypesInit;

/**
 * The session's state that the SDK's parts share: the game's screen and puzzle, the user's
 * calendar day, payer status and session count, the build, the full-screen view flags, the
 * game-view request counters and, per ad type, the app time since the last close (seconds).
 *
 * The time-since values, the last interstitial show and audio close times, the payer status and
 * the day's session count survive restarts: they are kept in the SDK's settings store ("admon"
 * preferences) and read back at initialize.
 */
public class ApplicationData {

    private static final String TAG = "ApplicationData:";
    private static final String STORE_KEY = "ADMON_APPLICATION_DATA_STORE";

    // The game's screen and puzzle
    private volatile String screen = "";
    private volatile String sanitizeScreen = "";
    private volatile String lastSanitizeScreen = "";
    private volatile int puzzle = -1;

    // The user and the session
    private volatile boolean payerStatus = false;
    private volatile boolean firstSessionOfTheDay = true;
    private volatile int sessionNumOfTheDay = 1;
    private volatile long sessionMidnight = 0L;
    private volatile int buildNumber = 0;
    private volatile int clientId = 0;
    private volatile boolean appPause = false;

    // Full-screen views
    private volatile boolean appOpenView = false;
    private volatile boolean interstitialView = false;
    private volatile boolean rewardedVideoView = false;
    private volatile boolean itViewCallFromMainPuzzle = false;
    private volatile long lastInterstitialShowTime = 0L;

    // Counters
    private volatile int interstitialGameViewRequestCount = 0;
    private volatile int rewardedVideoGameViewRequestCount = 0;
    private volatile int capRVCount = 0;
    private volatile int sessionRVWatched = 0;

    // App time since the last close of each ad type, in seconds
    private volatile long timeSinceLastIT = 0L;
    private volatile long timeSinceLastRV = 0L;
    private volatile long timeSinceLastAO = 0L;
    private volatile long timeSinceLastMP = 0L;
    private volatile long timeSinceLastSTA = 0L;
    private volatile long timeSinceLastAudio = 0L;
    private volatile long lastAudioCloseTimestamp = 0L;

    /**
     * Reads back the stored values, counts this session (the first of a new day resets the day's
     * session count and rewarded-video cap count), and takes the payer status, build and client
     * from the settings and the platform.
     */
    public void initialize(AdSettings config) {
        load();
        long today = Utils.INSTANCE.getLocalMidnightTimestamp();
        if (sessionMidnight == today) {
            sessionNumOfTheDay++;
        } else {
            sessionMidnight = today;
            sessionNumOfTheDay = 1;
            capRVCount = 0;
        }
        firstSessionOfTheDay = sessionNumOfTheDay == 1;
        try {
            if (config.purchaseTimestamp() > 0 || config.isSubscriber() || config.totalIAPAmount() > 0) {
                payerStatus = true;
            }
        } catch (Exception e) {
            Logger2.INSTANCE.e(TAG, "could not read the payer status from the settings", e);
        }
        buildNumber = AdmonSdk.instance.getUtilPlatform().getBuildNumber();
        clientId = Utils.INSTANCE.getTrackingClient();
        saveData();
    }

    // The game's screen and puzzle

    public String getScreen() {
        return screen;
    }

    /** The new screen becomes the current one; the last sanitized screen keeps the one before. */
    public void setScreen(String newScreen) {
        String value = newScreen == null ? "" : newScreen;
        lastSanitizeScreen = sanitizeScreen;
        sanitizeScreen = Utils.INSTANCE.sanitizeToLowercaseAlphabets(value);
        screen = value;
    }

    public String getSanitizeScreen() {
        return sanitizeScreen;
    }

    public String getLastSanitizeScreen() {
        return lastSanitizeScreen;
    }

    /** The user's puzzle number, or -1 while the game has not told it. */
    public int getPuzzle() {
        return puzzle;
    }

    public void setPuzzle(int puzzle) {
        this.puzzle = puzzle;
    }

    // The user and the session

    /**
     * Days since install on the local calendar: 0 on the install day. Automation runs may set it
     * (calendarDayOfUser).
     */
    public int getCalendarDay() {
        AdmonSdk sdk = AdmonSdk.instance;
        if (sdk.isAutomationRunning()) {
            String value = AutomationManager.Companion.getInstance().getPrimitiveUserData("calendarDayOfUser");
            try {
                if (!value.isEmpty()) return Integer.parseInt(value.trim());
            } catch (NumberFormatException ignored) {
                // an unusable override leaves the real day
            }
        }
        AdSettings config = sdk.getAdmonConfig();
        if (config == null) return 0;
        long install = config.installTimestamp();
        if (install <= 0) return 0;
        long installSeconds = Utils.INSTANCE.convertToMilliSeconds(install) / 1000;
        long days = (Utils.INSTANCE.getLocalMidnightTimestamp() - Utils.INSTANCE.getLocalMidnightTimestamp(installSeconds)) / 86400;
        return (int) Math.max(0, days);
    }

    public boolean getFirstSessionOfTheDay() {
        return firstSessionOfTheDay;
    }

    public int getSessionNumOfTheDay() {
        return sessionNumOfTheDay;
    }

    /** The limited-ad-types phase of the user (0 while that feature is off). */
    public int getCurrentPhase() {
        try {
            FeatureController featureController = AdmonSdk.instance.getFeatureController();
            LimitedAdTypesInit limitedAdTypesInit = featureController.getLimitedAdTypesInit();
            return limitedAdTypesInit.isFeatureEnabled() ? limitedAdTypesInit.getCurrentPhase() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean getPayerStatus() {
        return payerStatus;
    }

    /** A change is stored and passed on to the features that depend on it. */
    public void updatePayerStatus(boolean isPayer) {
        boolean changed = payerStatus != isPayer;
        payerStatus = isPayer;
        saveData();
        if (changed) {
            try {
                AdmonSdk.instance.getFeatureController().onPayerStatusUpdate();
            } catch (Exception e) {
                Logger2.INSTANCE.e(TAG, "could not pass on the payer status", e);
            }
        }
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    /** 0 Android, 1 iOS, 2 Amazon: the index of this client in per-client config arrays. */
    public int getClientId() {
        return clientId;
    }

    public boolean getAppPause() {
        return appPause;
    }

    public void setAppPause(boolean appPause) {
        this.appPause = appPause;
    }

    // Full-screen views

    public boolean getAppOpenView() {
        return appOpenView;
    }

    public void setAppOpenView(boolean appOpenView) {
        this.appOpenView = appOpenView;
    }

    public boolean getInterstitialView() {
        return interstitialView;
    }

    public void setInterstitialView(boolean interstitialView) {
        this.interstitialView = interstitialView;
    }

    public void setRewardedVideoView(boolean rewardedVideoView) {
        this.rewardedVideoView = rewardedVideoView;
    }

    public void setItViewCallFromMainPuzzle(boolean itViewCallFromMainPuzzle) {
        this.itViewCallFromMainPuzzle = itViewCallFromMainPuzzle;
    }

    /** Seconds timestamp of the last interstitial shown. */
    public long getLastInterstitialShowTime() {
        return lastInterstitialShowTime;
    }

    public void setLastInterstitialShowTime() {
        lastInterstitialShowTime = Utils.INSTANCE.getCurrentTimestamp();
        saveData();
    }

    /** An interstitial closed: its time since last close starts again from 0. */
    public void setLastInterstitialCloseTime() {
        timeSinceLastIT = -sessionTimeUntil(Utils.INSTANCE.getCurrentTimestamp());
        saveData();
    }

    /** A rewarded video closed: its time since last close starts again from 0. */
    public void setLastRewardedVideoCloseTime() {
        timeSinceLastRV = -sessionTimeUntil(Utils.INSTANCE.getCurrentTimestamp());
        saveData();
    }

    /** A mid-puzzle ad closed: its time since last close starts again from 0. */
    public void restartTimeSinceLastMP() {
        timeSinceLastMP = -sessionTimeUntil(Utils.INSTANCE.getCurrentTimestamp());
        saveData();
    }

    /** A screen-transition ad closed: its time since last close starts again from 0. */
    public void restartTimeSinceLastSTA() {
        timeSinceLastSTA = -sessionTimeUntil(Utils.INSTANCE.getCurrentTimestamp());
        saveData();
    }

    /**
     * The app time from the last resume to a close. The time-since values count from the last
     * resume when read (AdmonMediation.getTimeSinceLastClose adds the time since it), so a close
     * stores this time taken off, and the value read is the time since the close.
     */
    private long sessionTimeUntil(long closeTimestamp) {
        try {
            return closeTimestamp - HistoricalClient.Companion.getInstance().getPrimitiveSettings()
                    .getLong("last_app_resume_time", 0L);
        } catch (Exception e) {
            Logger2.INSTANCE.e(TAG, "could not read the last resume time", e);
            return 0L;
        }
    }

    // Counters

    public int getInterstitialGameViewRequestCount() {
        return interstitialGameViewRequestCount;
    }

    public synchronized void incInterstitialGameViewRequestCount() {
        interstitialGameViewRequestCount++;
    }

    public int getRewardedVideoGameViewRequestCount() {
        return rewardedVideoGameViewRequestCount;
    }

    public synchronized void incRewardedVideoGameViewRequestCount() {
        rewardedVideoGameViewRequestCount++;
    }

    public synchronized void incrementCapRVCount() {
        capRVCount++;
        saveData();
    }

    public synchronized void incrementSessionRVWatched() {
        sessionRVWatched++;
    }

    // Time since the last close, in seconds of app time

    public long getTimeSinceLastIT() {
        return timeSinceLastIT;
    }

    public void setTimeSinceLastIT(long value) {
        timeSinceLastIT = value;
    }

    public long getTimeSinceLastRV() {
        return timeSinceLastRV;
    }

    public void setTimeSinceLastRV(long value) {
        timeSinceLastRV = value;
    }

    public long getTimeSinceLastAO() {
        return timeSinceLastAO;
    }

    public void setTimeSinceLastAO(long value) {
        timeSinceLastAO = value;
    }

    public long getTimeSinceLastMP() {
        return timeSinceLastMP;
    }

    public void setTimeSinceLastMP(long value) {
        timeSinceLastMP = value;
    }

    public long getTimeSinceLastSTA() {
        return timeSinceLastSTA;
    }

    public void setTimeSinceLastSTA(long value) {
        timeSinceLastSTA = value;
    }

    public long getTimeSinceLastAudio() {
        return timeSinceLastAudio;
    }

    public void setTimeSinceLastAudio(long value) {
        timeSinceLastAudio = value;
    }

    /** Seconds timestamp of the last audio ad's close. */
    public long getLastAudioCloseTimestamp() {
        return lastAudioCloseTimestamp;
    }

    public void setLastAudioCloseTimestamp(long timestamp) {
        lastAudioCloseTimestamp = timestamp;
    }

    // Storage

    /** Writes the values that survive restarts; nothing is written before the store is open. */
    public synchronized void saveData() {
        try {
            JSONObject data = new JSONObject();
            data.put("timeSinceLastIT", timeSinceLastIT);
            data.put("timeSinceLastRV", timeSinceLastRV);
            data.put("timeSinceLastAO", timeSinceLastAO);
            data.put("timeSinceLastMP", timeSinceLastMP);
            data.put("timeSinceLastSTA", timeSinceLastSTA);
            data.put("timeSinceLastAudio", timeSinceLastAudio);
            data.put("lastAudioCloseTimestamp", lastAudioCloseTimestamp);
            data.put("lastInterstitialShowTime", lastInterstitialShowTime);
            data.put("payerStatus", payerStatus);
            data.put("sessionMidnight", sessionMidnight);
            data.put("sessionNumOfTheDay", sessionNumOfTheDay);
            data.put("capRVCount", capRVCount);
            HistoricalClient.Companion.saveToSettings(STORE_KEY, data.toString());
        } catch (Exception e) {
            Logger2.INSTANCE.e(TAG, "could not save the application data", e);
        }
    }

    private void load() {
        String stored = HistoricalClient.Companion.getFromSettings(STORE_KEY);
        if (stored == null || stored.isEmpty()) return;
        try {
            JSONObject data = new JSONObject(stored);
            timeSinceLastIT = data.optLong("timeSinceLastIT", 0L);
            timeSinceLastRV = data.optLong("timeSinceLastRV", 0L);
            timeSinceLastAO = data.optLong("timeSinceLastAO", 0L);
            timeSinceLastMP = data.optLong("timeSinceLastMP", 0L);
            timeSinceLastSTA = data.optLong("timeSinceLastSTA", 0L);
            timeSinceLastAudio = data.optLong("timeSinceLastAudio", 0L);
            lastAudioCloseTimestamp = data.optLong("lastAudioCloseTimestamp", 0L);
            lastInterstitialShowTime = data.optLong("lastInterstitialShowTime", 0L);
            payerStatus = data.optBoolean("payerStatus", false);
            sessionMidnight = data.optLong("sessionMidnight", 0L);
            sessionNumOfTheDay = data.optInt("sessionNumOfTheDay", 0);
            capRVCount = data.optInt("capRVCount", 0);
        } catch (Exception e) {
            Logger2.INSTANCE.e(TAG, "could not read the stored application data", e);
        }
    }
}
