/*
 * Connects the Flutter game to the ad mediation SDK. Dart method calls arrive at handleDartCall,
 * which dispatches on the action name to static helpers. Those helpers turn map arguments into
 * JSON and forward them to the SDK or to its mediation object. Session values from
 * updateSessionInfo are kept in static fields, and the adConfig AdSettings reads those fields
 * whenever the SDK asks for them. init proceeds only after updateSessionInfo has set
 * sessionUpdated; it then registers this instance as event, session and UI listener and
 * initializes the SDK with adConfig. SDK callbacks are turned into route-tagged JSON messages sent
 * back to Flutter, and paid revenue is also reported to Adjust.
 */
package app.admon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;

import in.mellavo.solitaireassociation.MainActivity;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import org.json.JSONObject;

import app.adcallbacks.AdEventListener;
import app.adcallbacks.AdSessionListener;
import app.adcallbacks.AdUiListener;
import app.admon2.ActivityHolder;
import app.admon2.AdSettings;
import app.admon2.AdmonSdk;
import app.facebook.Analytics;
import app.facebook.Analytics2;
import app.facebook.AppConfig;
import app.facebook.Experiment;
import app.facebook.NativeBridge;
import app.facebook.RuntimeConfig;
import bridge.FlutterBridge;

public class AdmonBridge implements AdEventListener, AdSessionListener, AdUiListener {
    /**
     * Stays -1 until updateSessionInfo receives an installTimestamp key; adConfig.installTimestamp
     * returns it as is, so -1 is what the SDK sees before then.
     */
    public static long installTimestamp = -1;
    public static long purchaseTimestamp = -1;
    /**
     * Set only from the walletBalance key of session info and read live by adConfig.walletBalance.
     */
    public static int walletBalance = 0;
    /**
     * Set only from session info. grantConsent and revokeConsent do not touch it, so
     * adConfig.hasConsent keeps reporting the last value the game sent.
     */
    public static boolean hasConsent = false;
    /**
     * Set to true by grantConsent and revokeConsent; nothing in this class clears it.
     */
    public static boolean consentChanged = false;
    /**
     * Updated by onScreenChange and appended to the network name in revenue messages, for example
     * network "NetA" on screen "game" gives adGroupName "NetA.game".
     */
    public static String currentScreen = "";
    public static String syncId = "";
    public static String trackingId = "";
    public static String countryCode = "";
    public static boolean initialized = false;
    /**
     * Gate for init: until updateSessionInfo has run once, init returns without touching the SDK.
     */
    public static boolean sessionUpdated = false;
    /**
     * Written by showBanner before the mediation call and read back by
     * adConfig.mediationBannerPlacementAtTop.
     */
    public static boolean bannerOnTop = false;
    /**
     * Can become true through session info or the onNoAdsBuy action; only a later session info
     * carrying noAdsBuyer false sets it back.
     */
    public static boolean noAdsBuyer = false;
    public static String userHashParams = "";

    /**
     * Records the screen name when the payload has currScreen, then forwards the whole payload to
     * the SDK; malformed JSON is only logged, so neither the screen nor the SDK is updated.
     */
    public static void onScreenChange(String data) {
        try {
            // get current screen
            JSONObject dataJson = new JSONObject(data);
            if (dataJson.has("currScreen")) {
                currentScreen = dataJson.getString("currScreen");
            }
            // The payload is re-serialized from the parsed object, so the SDK receives valid JSON
            // even when the string came from elsewhere.
            AdmonSdk.Companion.getInstance().onAction(dataJson.toString());

        } catch (Exception e) {
            Log.d("solitaireassociation", "Admon: Game: Error in setting game screen");
        }
    }

    /**
     * Same forward-to-onAction path as onScreenChange, but parse failures are also reported
     * through Analytics2.
     */
    public static void onPuzzleClear(String data) {
        try {
            JSONObject dataJson = new JSONObject(data);
            AdmonSdk.Companion.getInstance().onAction(dataJson.toString());
        } catch (Exception e) {
            Analytics2.logException(e);
            Log.d("solitaireassociation",
                "Admon: Game: Error while sending puzzle clear data");

        }
    }

    /**
     * Purchase payloads go to the SDK's generic onAction entry; a parse failure is only logged.
     */
    public static void onPurchase(String data) {
        try {
            JSONObject dataJson = new JSONObject(data);
            AdmonSdk.Companion.getInstance().onAction(dataJson.toString());
        } catch (Exception e) {
            Log.d("solitaireassociation",
                "Admon: Game: Error while sending on purchase data");
        }
    }

    /**
     * Ad opportunity payloads follow the same parse-and-forward path; a parse failure is only
     * logged.
     */
    public static void onAdOpportunity(String data) {
        try {
            JSONObject dataJson = new JSONObject(data);
            AdmonSdk.Companion.getInstance().onAction(dataJson.toString());
        } catch (Exception e) {
            Log.d("solitaireassociation",
                "Admon: Game: Error while sending ad opportunity data");
        }
    }

    /**
     * The identifier is passed through unparsed, unlike the other payload methods.
     */
    public static void updateUserIdentifier(String data) {
        AdmonSdk.Companion.getInstance().getMediation().updateUserIdentifier(data);
    }

    /**
     * The requested placement is stored first, so adConfig reports it from this call on; the
     * mediation result decides the value returned to Dart.
     */
    public static boolean showBanner(boolean runtimeBannerOnTop) {
        bannerOnTop = runtimeBannerOnTop;
        return AdmonSdk.Companion.getInstance().getMediation().showBanner();
    }

    public static boolean hideBanner() {
        return AdmonSdk.Companion.getInstance().getMediation().hideBanner();
    }

    public static boolean showInterstitial() {
        return AdmonSdk.Companion.getInstance().getMediation().showInterstitial();
    }

    public static boolean showRewardedVideo() {
        return AdmonSdk.Companion.getInstance().getMediation().showRewardedVideo();
    }

    /**
     * The argument is ignored. The dialog is built inside runOnUiThread because Android dialogs
     * must be created and shown on the main thread.
     */
    public static void showTestingPopup(String dataJson) {
        NativeBridge.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Activity act = NativeBridge.getActivity();
                final String[] items = {"Show Debugger", "Show IT", "Show RV", "Show Banners"};
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle("Mediation Testing");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item index maps to action: 0 debugger, 1 interstitial, 2 rewarded video,
                        // 3 banner, which is always shown at the bottom from this menu.
                        switch (which) {
                            case 0: showMediationDebugger(); break;
                            case 1: showInterstitial(); break;
                            case 2: showRewardedVideo(); break;
                            case 3: showBanner(false); break;
                        }
                    }
                });
                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });

    }

    /**
     * isUserTriggered is passed straight to mediation, which decides availability; the boolean is
     * returned to Dart unchanged.
     */
    public static boolean isInterstitialAvailable(boolean isUserTriggered) {
        return AdmonSdk.Companion.getInstance().getMediation().isInterstitialAvailable(isUserTriggered);
    }

    public static boolean isRewardedVideoAvailable(boolean isUserTriggered) {
        return AdmonSdk.Companion.getInstance().getMediation().isRewardedVideoAvailable(isUserTriggered);
    }

    /**
     * Every key is optional, and an absent key leaves the previous value in place. Keys are read
     * in the order written here, not the JSON order. Example:
     * {"hasConsent":true,"walletBalance":"x"} sets hasConsent, then getInt throws on "x", so
     * walletBalance and later keys keep their old values and the exception is logged.
     */
    public static void updateSessionInfo(String data) {
        Log.d("solitaireassociation",
            "Admon: updateSessionInfo " + data );

        try {
            JSONObject dataJson = new JSONObject(data);

            if (dataJson.has("hasConsent"))  hasConsent = dataJson.getBoolean("hasConsent");
            if (dataJson.has("installTimestamp")) installTimestamp = dataJson.getLong("installTimestamp");
            if (dataJson.has("purchaseTimestamp")) purchaseTimestamp = dataJson.getLong("purchaseTimestamp");
            if (dataJson.has("syncId")) syncId = dataJson.getString("syncId");
            if (dataJson.has("userPuzzleNum")) {
                // The puzzle number goes directly to the SDK instead of into a field here.
                AdmonSdk.Companion.getInstance().setPuzzleNum(dataJson.getInt("userPuzzleNum"));
            }
            if (dataJson.has("walletBalance")) {
                walletBalance = dataJson.getInt("walletBalance");
            }
            if (dataJson.has("userHashParams")) {
                userHashParams = dataJson.getString("userHashParams");
            }
            if (dataJson.has("trackingId")) {
                trackingId = dataJson.getString("trackingId");
            }
            if (dataJson.has("countryCode")) {
                countryCode = dataJson.getString("countryCode");
            }
            if (dataJson.has("noAdsBuyer")) {
                noAdsBuyer = dataJson.getBoolean("noAdsBuyer");
            }
        } catch (Exception e) {
            Log.d("solitaireassociation",
                "Admon: Game: Exception while updating session info in native "+ e.getMessage() );
            Analytics2.logException(e);
        }
        // Runs even after a parse failure, so one call to updateSessionInfo always opens the init
        // gate and requests ad init.
        sessionUpdated=true;
        initAds();
    }

    public static void initAds() {
        NativeBridge.initAds();
    }

    /**
     * Every message sent to Flutter from the callbacks below carries this route value.
     */
    public static String route = "mediation";
    /**
     * Any conversion failure yields "{}", so downstream parsers see an empty object and fall back
     * to their defaults; for example, isBannerOnTop then returns true.
     */
    public static String toJsonString(Map<?, ?> map) {
        try {
            return new JSONObject(map).toString();
        } catch (Exception e) {
            Log.e("solitaireassociation", "Admon: Error converting Map to JSON: " + e.getMessage());
            Analytics2.logException(e);
            return "{}";
        }
    } 

    /**
     * Defaults to top placement: {} gives true, {"isBannerOnTop":false} gives false, and malformed
     * JSON gives true.
     */
    public static boolean isBannerOnTop(String bannerDataJsonString) {
        boolean isBannerOnTop = true;
        try {
            JSONObject dataJson = new JSONObject(bannerDataJsonString);
            if (dataJson.has("isBannerOnTop")) isBannerOnTop = dataJson.getBoolean("isBannerOnTop");
        } catch (Exception e) {
            Log.d("solitaireassociation", "Admon: Game: Error in parsing banner on top data");
        }
        return isBannerOnTop;
    }

    /**
     * Availability, show and consent-status actions return the SDK's boolean; every other action
     * returns true, including unknown actions and showTestingPopup, which breaks to the final
     * return. Payloads under "d" are expected to be maps, except for updateUserIdentifier, which
     * uses the argument's toString.
     */
    public static Boolean handleDartCall(MethodCall call) {
        String action = call.argument("action");
        Log.i("solitaireassociation", "Admon Flutter data for Ad:" + action);
        Object data;
        switch (action) {
            case "isRewardedVideoAvailable":
                Object rvArg = call.argument("isUserTriggered");
                // Boolean.TRUE.equals makes a missing or non-boolean argument count as false.
                return isRewardedVideoAvailable(Boolean.TRUE.equals(rvArg));
            case "isInterstitialAvailable":
                return isInterstitialAvailable(Boolean.TRUE.equals(call.argument("isUserTriggered")));
            case "adOpportunity":
                data = call.argument("d");
                onAdOpportunity(toJsonString((Map<?, ?>) data));
                return true;
            case "onPurchase":
                data = call.argument("d");
                onPurchase(toJsonString((Map<?, ?>) data));
                return true;
            case "showBanner":
                // The banner payload is converted to JSON only to read isBannerOnTop, which
                // defaults to top when the key is absent.
                String bannerDataObjectString = toJsonString((Map<?, ?>) call.argument("d"));
                boolean bannerOnTop = isBannerOnTop(bannerDataObjectString);
                return showBanner(bannerOnTop);
            case "hideBanner":
                return hideBanner();
            case "showInterstitial":
                return showInterstitial();
            case "showRewardedVideo":
                return showRewardedVideo();
            case "updateUserIdentifier":
                data = call.argument("d");
                updateUserIdentifier(data.toString());
                return true;
            case "onNoAdsBuy":
                // Only sets the flag; the SDK learns about it when it next queries
                // adConfig.isUserNoAdsBuyer.
                noAdsBuyer = true;
                return true;
            case "updateSessionInfo":
                data = (call.argument("d"));
                updateSessionInfo(toJsonString((Map<?, ?>) data));
                return true;
            case "initAds":
                initAds();
                return true;
            case "onScreenChange":
                data = (call.argument("d"));
                onScreenChange(toJsonString((Map<?, ?>) data));
                return true;
            case "onPuzzleClear":
                data = (call.argument("d"));
                onPuzzleClear(toJsonString((Map<?, ?>) data));
                return true;
            case "grantConsent":
                grantConsent();
                return true;
            case "revokeConsent":
                revokeConsent();
                return true;
            case "updateConsentFromDart":
                // A missing optedOut argument counts as false, so the call grants consent.
                boolean optedOut = Boolean.TRUE.equals(call.argument("optedOut"));
                String optOutReason = call.argument("optOutReason");
                return updateConsentFromDart(optedOut, optOutReason);
            case "getCurrentMediationConsentStatus":
                return getCurrentMediationConsentStatus();
            case "showTestingPopup":
                showTestingPopup("");
                break;

            default:
                // Action not handled
                return true;
        }

        return true;
    }



    /**
     * Main Ads init method.
     * Needs Activity and updated session info to proceed
     * with SDK inits.
     */
    public void init(Activity activity) {
        Log.d("solitaireassociation", "Admon: init - Cmp variant - " );
        // Without session info this returns silently and does not retry; init must be called again
        // after updateSessionInfo for the SDK to start.
        if(!sessionUpdated) {
            return;
        }
        // The activity and activity class are handed to ActivityHolder before initialize, so the
        // SDK already has them when it starts.
        ActivityHolder.Companion.setActivity(activity);
        // The game runs in this FlutterActivity, which force close brings back over an ad.
        ActivityHolder.Companion.setFlutterActivity(activity);
        ActivityHolder.Companion.setActivityClass(MainActivity.class);
        AdmonSdk admonSdk = AdmonSdk.Companion.getInstance();
        // This instance fills all three listener roles; it is registered before initialize so that
        // events raised during initialization reach it.
        admonSdk.setCallbacks(this, this, this);
        admonSdk.initialize(this.adConfig);
        // Set only after initialize returns; nothing in this class resets it.
        initialized=true;
    }

    /**
     * Lifecycle events are forwarded unchanged; the caller supplies isFinishing and
     * fromBackground.
     */
    public void onPause(boolean isFinishing) {
        AdmonSdk.Companion.getInstance().onAppPause(isFinishing);
    }

    public void onResume(boolean fromBackground) {
        AdmonSdk.Companion.getInstance().onAppResume(fromBackground);
    }

    /**
     * Changes only the mediation consent and the consentChanged flag; the hasConsent field that
     * adConfig reports is left as it was.
     */
    public static void revokeConsent() {
        AdmonSdk.Companion.getInstance().getMediation().revokeConsent();
        consentChanged = true;
    }

    public static void grantConsent() {
        AdmonSdk.Companion.getInstance().getMediation().grantConsent();
        consentChanged = true;
    }

    /**
     * Reads consent from mediation, not from the hasConsent field, so the two can differ after
     * grant or revoke.
     */
    public static boolean getCurrentMediationConsentStatus () {
        return AdmonSdk.Companion.getInstance().getMediation().getConsentStatus();
    }

    /**
     * Applies the choice to mediation first, then passes the same flag and reason to
     * ConsentBridge; the call always reports success to Dart.
     */
    public static boolean updateConsentFromDart(boolean optedOut, String optOutReason) {
        Log.d("Admon","Consent issue"+ optedOut + " " + optOutReason);
        if (optedOut) {
            revokeConsent();
        } else {
            grantConsent();
        }
        ConsentBridge.updateUserChosenConsentStatusToGame(optedOut, optOutReason);
        return true;
    }

    public static void showMediationDebugger() {
       AdmonSdk.Companion.getInstance().getMediation().showMediationDebugger();
    }

    /**
     * Each getter reads the static fields at call time, so session values that change after init
     * are seen on the SDK's next query; for example, a new trackingId sent through
     * updateSessionInfo is returned by trackingId() from then on.
     */
    public AdSettings adConfig = new AdSettings() {

            @NonNull
            @Override
            public String getRuntime(String key) {
                return RuntimeConfig.getRawRuntimeStringAdmon(key);
            }

            @Override
            public int getExperimentVariant(String key) {
                // The chosen variant is parsed as a decimal integer; a non-numeric variant makes
                // parseInt throw a NumberFormatException back into the SDK.
                return Integer.parseInt(Experiment.getChosenVariant(key));
            }

            @NonNull
            @Override
            public String syncId() {
                return AdmonBridge.syncId;
            }

            @NonNull
            @Override
            public String userEmail() {
                // Starts as an empty string so that a failure in AppConfig still returns a
                // non-null value, as @NonNull requires.
                String userEmail = "";
                try {
                    userEmail= AppConfig.get().getChosenEmail();
                } catch (Exception e) {
                    Analytics2.logException(e);
                }
                return userEmail;
            }

            @NonNull
            @Override
            public String trackingId() {
                return AdmonBridge.trackingId;
            }

            @Override
            public int gameId() {
                // Fixed id, matching the 52 prefix used in the AdmonSettings file names.
                return 52;
            }

            @Override
            public boolean testMode() {
                return false;
            }

            @Override
            public void trackCounter(@NonNull String counter, @NonNull String level1, @NonNull String level2,
                                     @NonNull String level3, @NonNull String level4, @NonNull String level5,
                                     @NonNull String level6, @NonNull String level7,
                                     @NonNull String level8) {
                // All nine counter levels are passed to Analytics in the same order they arrive.
                Analytics.trackCounter(counter, level1, level2, level3, level4, level5, level6, level7, level8);
            }

            @Override
            public void logException(Exception exception) {
                Analytics2.logException(exception);
            }

            @Override
            public long purchaseTimestamp() {
                return purchaseTimestamp;
            }

            @Override
            public long installTimestamp() {
                return installTimestamp;
            }

            @Override
            public boolean hasConsent() {
                Log.d("Admon:","Consent is "+ AdmonBridge.hasConsent);
                return AdmonBridge.hasConsent;
            }

            @Override
            public int walletBalance() {
                return walletBalance;
            }

            @NonNull
            @Override
            public String countryCode() {
                return AdmonBridge.countryCode;
            }

            @NonNull
            @Override
            public String userHashParams() {
                return AdmonBridge.userHashParams;
            }

            @Override
            public boolean mediationBannerPlacementAtTop() {
                return AdmonBridge.bannerOnTop;
            }
            @Override
            public boolean isUserNoAdsBuyer() {
                return AdmonBridge.noAdsBuyer;
            }
            // The feature switches from here down return fixed values: the caching, price ceiling,
            // DT build, early cohort and selective init features are on, and UID integration is
            // off.
            @Override
            public boolean featureRVCachingEnabled() {
                return true;
            }

            @Override
            public boolean featureMultipleBannerCachingEnabled() {
                return true;
            }

            @Override
            public boolean featureITCachingV3Enabled() {
                return true;
            }

            @Override
            public boolean featurePriceCeilingBannerEnabled() {
                return true;
            }

            @Override
            public boolean featureDTBuildEnabled() {
                return true;
            }

            @Override
            public boolean featureEarlyCohortEnabled() {
                return true;
            }

            @Override
            public boolean featureSelectiveInitEnabled() {
                return true;
            }

            @Override
            public boolean featureUIDIntegration() {
                return false;
            }

            // Purchase and subscription data are fixed here as zero spend and not a subscriber,
            // independent of purchaseTimestamp or noAdsBuyer.
            @Override
            public double totalIAPAmount() {
                return 0.0;
            }

        @Override
        public boolean isSubscriber() {
            return false;
        }

        // Force close and sound tracking are off, and the DT build flag is false with build number
        // -1, even though featureDTBuildEnabled returns true.
        @Override
        public boolean featureForceClose() {
            return false;
        }

        @Override
        public boolean featureSoundTracking() {
            return false;
        }

        @Override
        public boolean dtBuild() {
            return false;
        }

        @Override
        public int dtBuildNumber() {
            return -1;
        }

    };


    /**
     * Initialization success and failure are both ignored; the initialized field is set by init
     * itself, not here.
     */
    @Override
    public void onInitialized(@NonNull String s) {

    }

    @Override
    public void onInitializationFailed() {

    }

    /**
     * Flutter is told first, then Adjust. revenueDetails must be a decimal string: if parsing
     * fails, Flutter has already received the message while Adjust does not, and the exception is
     * logged.
     */
    @Override
    public void onAdRevenuePaid(@NonNull String vendor, @NonNull String adUnitId, @NonNull String network, @NonNull String networkPlacement, @NonNull String revenueDetails, @NonNull String adFormat, int code) {
        JSONObject revenueData = new JSONObject();
        try {
            revenueData.put("route", route);
            revenueData.put("action", "calculateAndUpdateAdRevenueFromImpressionMax");
            revenueData.put("networkPlacement", networkPlacement);
            // The vendor goes to Flutter as placement, while Adjust below receives
            // networkPlacement as its placement.
            revenueData.put("placement", vendor);
            revenueData.put("adUnitId", adUnitId);
            revenueData.put("adGroupName", network+ "."+currentScreen);
            revenueData.put("revenueDetails", revenueDetails);
            revenueData.put("adFormat", adFormat);
            FlutterBridge.sendDataToFlutterModule(revenueData.toString(), false);
            double revenue = Double.parseDouble(revenueDetails);
            // The revenue is reported to Adjust under a fixed source name, with the network as ad
            // network and the ad unit id as unit.
            sendRevenueDataToAdjust("applovin_max_sdk", revenue, network, adUnitId, networkPlacement);
        } catch (Exception e) {
            Analytics2.logException(e);
        }


    }

    /**
     * The screen transition callbacks take no action.
     */
    @Override
    public void onScreenTransitionAdDisplayed() {
    }

    @Override
    public void onScreenTransitionAdClicked() {

    }

    @Override
    public void onScreenTransitionAdDisplayFailed(@NonNull String reason) {
    }

    @Override
    public void onScreenTransitionAdHidden(int code) {

    }

    /**
     * Only logged; no message is sent to Flutter when an interstitial is displayed.
     */
    @Override
    public void onInterstitialAdDisplayed() {
        Log.d("Admon", "IT ad onInterstitialAdDisplayed");
    }




    /**
     * Interstitial, banner-loaded and click messages use the three-argument
     * sendDataToFlutterModule with true; rewarded display, reward, failure and availability
     * messages use the two-argument form.
     */
    @Override
    public void onInterstitialAdClicked() {
        try {
            JSONObject data = new JSONObject();
            data.put("route", route);
            data.put("action", "interstitialAdClicked");
            FlutterBridge.sendDataToFlutterModule(data.toString(), false, true);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }

    @Override
    public void onInterstitialAdDisplayFailed(@NonNull String adFormat) {
        try {
            JSONObject data = new JSONObject();
            data.put("route", route);
            data.put("action", "interstitialAdViewFail");
            FlutterBridge.sendDataToFlutterModule(data.toString(), false, true);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }

    /**
     * Fixed value; the SDK is never told of a game-side audio trigger failure.
     */
    @Override
    public boolean isGameSpecificAudioTriggerFail() {
        return false;
    }

    @Override
    public void showXPromoAd() {
    }

    @Override
    public void onRewardedVideoAdDisplayed() {
        JSONObject data = new JSONObject();
        try {
            data.put("route", route);
            data.put("action", "rewardedVideoDisplayed");
            FlutterBridge.sendDataToFlutterModule(data.toString(), false);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }

    @Override
    public void onRewardedVideoAdClicked() {
        try {
            JSONObject data = new JSONObject();
            data.put("route", route);
            data.put("action", "rewardedVideoAdClicked");
            FlutterBridge.sendDataToFlutterModule(data.toString(), false, true);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }

    /**
     * A completed view sends grantVideoReward and any other close sends rewardedVideoClosed; the
     * info string is not forwarded.
     */
    @Override
    public void onRewardedVideoAdHidden(boolean completed, @NonNull String info) {
        JSONObject data = new JSONObject();
        try {
            data.put("route", route);
            if(completed) {
                data.put("action", "grantVideoReward");
            } else {
                data.put("action", "rewardedVideoClosed");
            }
            FlutterBridge.sendDataToFlutterModule(data.toString(), false);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }

    @Override
    public void onRewardedVideoAdDisplayFailed(@NonNull String error) {
        JSONObject data = new JSONObject();
        try {
            data.put("route", route);
            data.put("action", "rewardedVideoViewFail");
            FlutterBridge.sendDataToFlutterModule(data.toString(), false);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }


    @Override
    public void onInterstitialAdHidden() {
        try {
            JSONObject data = new JSONObject();
            data.put("route", route);
            data.put("action", "interstitialAdDismiss");

            FlutterBridge.sendDataToFlutterModule(data.toString(), false, true);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }

    @Override
    public void onBannerAdLoaded() {
        try {
            JSONObject data = new JSONObject();
            data.put("route", route);
            data.put("action", "bannerAdLoaded");
            FlutterBridge.sendDataToFlutterModule(data.toString(), false, true);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }

    @Override
    public void onBannerAdDisplayFailed(@NonNull String adFormat) {
        //noop
    }

    @Override
    public void onBannerAdClicked() {
        try {
            JSONObject data = new JSONObject();
            data.put("route", route);
            data.put("action", "bannerAdClicked");
            FlutterBridge.sendDataToFlutterModule(data.toString(), false, true);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }

    @Override
    public void onBannerAdExpanded() {
        //noop
    }

    @Override
    public void onBannerAdCollapsed() {
        //noop
    }

    /**
     * ia carries interstitial availability and ra carries rewarded video availability, each as a
     * JSON boolean.
     */
    @Override
    public void onAdAvailabilityChanged(boolean itAvailabilityStatus, boolean rvAvailabilityStatus) {
        JSONObject data = new JSONObject();
        try {
            data.put("route", route);
            data.put("action", "onAdAvailabilityChanged");
            data.put("ia", itAvailabilityStatus);
            data.put("ra", rvAvailabilityStatus);
            FlutterBridge.sendDataToFlutterModule(data.toString(), false);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }

    /**
     * The toaster, audio, inactivity, app-open, mid-puzzle, mystery-box and break-screen callbacks
     * from here on take no action.
     */
    @Override
    public void showAdOnInactivityToaster(int first, int second) {
        //noop
    }

    @Override
    public void showAudioAdToasterOnStart(int s,int t) {
        //noop
    }

    @Override
    public void showAudioAdToasterOnEnd(int s) {
        //noop
    }

    @Override
    public void updateAudioAdsGameSideRuntime(@NonNull String s) {

    }

    @Override
    public void rvAfterRewardData(@NonNull String s) {
        //noop
    }

    @Override
    public void rvCoolDownPayersData(@NonNull String s) {
        //noop
    }

    @Override
    public void onAdOnInactivityDisplayed() {

    }

    @Override
    public void onAdOnInactivityClicked() {

    }

    @Override
    public void onAdOnInactivityHidden() {

    }

    @Override
    public void onAdOnInactivityDisplayFailed(@NonNull String s) {

    }

    @Override
    public void onAppOpenAdDisplayed() {

    }

    @Override
    public void onAppOpenAdClicked() {

    }

    @Override
    public void onAppOpenAdHidden() {

    }

    @Override
    public void onAppOpenAdDisplayFailed(@NonNull String s) {

    }

    @Override
    public void onAudioAdLoaded() {

    }

    @Override
    public void onAudioAdDisplayed() {

    }

    @Override
    public void onAudioAdClosed() {

    }

    @Override
    public void onMidPuzzleAdDisplayed() {

    }

    @Override
    public void onMidPuzzleAdClicked() {

    }

    @Override
    public void onMidPuzzleAdHidden() {

    }

    @Override
    public void onMidPuzzleAdDisplayFailed(@NonNull String s) {

    }

    @Override
    public void onMysteryBoxSessionUpdated(@NonNull String s) {

    }

    @Override
    public void showScreenTransitionAdBreakScreen(int first, int second, @NonNull String s) {

    }

    /**
     * Revenue is always recorded in USD. Empty unit or placement strings are left unset instead of
     * being sent as empty values.
     */
    public static void sendRevenueDataToAdjust(String sdkName, double adRevenue, String adRevenueNetwork,
        String adRevenueUnit, String adRevenuePlacement) {

        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue(sdkName);
        adjustAdRevenue.setRevenue(adRevenue, "USD");
        adjustAdRevenue.setAdRevenueNetwork(adRevenueNetwork);
        if (!adRevenueUnit.isEmpty()) {
            adjustAdRevenue.setAdRevenueUnit(adRevenueUnit);
        }
        if (!adRevenuePlacement.isEmpty()) {
            adjustAdRevenue.setAdRevenuePlacement(adRevenuePlacement);
        }
        Log.d("solitaireassociation", "adjust realtime ad rev sharing: mediationSource: " + sdkName
            + ", revenue: " + adRevenue + ", adRevenueNetwork: " + adRevenueNetwork + ", adRevenueUnit: " + adRevenueUnit +
            ", adRevenuePlacement: " + adRevenuePlacement);
        // Sent after logging, so the log line shows exactly what was passed to Adjust.
        Adjust.trackAdRevenue(adjustAdRevenue);
    }
}
