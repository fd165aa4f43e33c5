/*
 * Holds per-user settings, experiment variants and notification flags that are read from a JSON
 * data file and handed to the rest of the app through one shared instance and its getters. Callers
 * must first store an Android Context with setContext, then call get, which creates the instance
 * on first use and re-reads the file through load on every call. load copies each recognised short
 * key into a field, or into the experimentMap and runtimeStrings lookups, and leaves a field
 * unchanged when its key is absent. A file that cannot be found sets firstLaunch, which init then
 * uses to send a first_launch analytics counter.
 */
package app.admon;

import android.content.Context;
import android.util.Log;

import in.mellavo.solitaireassociation.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

import org.json.JSONObject;

import app.facebook.Analytics;
import app.facebook.NativeBridge;
import app.facebook.ServerRequest;

public class NativeGameConfig {
    /**
     * Shared object created lazily by get; getChosenVariant and getRawRuntime also fill it through
     * get when it is still null.
     */
    public static NativeGameConfig instance = null;
    /**
     * get throws while this is null; within this class setContext is the only method that assigns
     * it.
     */
    public static Context appContext = null;
    /**
     * Set to true only by load when the data file cannot be found, and read only by init; nothing
     * in this class sets it back to false.
     */
    public static boolean firstLaunch = false;

    public int puzzlesCompleted, totalPuzzles;

    /**
     * Each field from here down keeps its initial value until load finds its key. An absent key
     * never resets a field, so a value from an earlier load stays in place.
     */
    public int notifRandomMinute = 0;
    public int lastLogin = 0;
    public int consecutiveLogins = 0;
    public String psId = "";
    public String syncId = "";
    public String trackingRefId = "";
    public String userEmail = "";
    public boolean useRV2 = false;
    public boolean installedFromDtBuild = false;
    public boolean useLocalFileForTextNotifConfig = true;
    public String filePathForTextNotifConfig = "";
    public int textNotifVariant = 0;

    public String gameEnv="";


    public String aapsevBn = "";
    public String aapsevIt = "";
    public String aapsevRv = "";

    public int memoryTrackingSwitch = 0;
    public int soundTrackingSwitch=0;
    public int admonBannerLatencyImprovementExperiment = 0;
    public int admonLatencyTrackingEnabled = 0;
    public long d0NotifTimeStamp = 0;
    public int cohortOfUser = 0;
    /**
     * Boxed Boolean that stays null until the "vce" key is read, so isValidCmpExperiment can
     * return null. A caller that unboxes it into a boolean would then throw NullPointerException.
     */
    public Boolean validCmpExperiment;

    // wisdom tournament related
    public boolean inWisdomTournamentVariant = false;
    public boolean wisdomTournamentStartNotifEligible = false;
    public boolean wisdomTournamentStartedForUser = false;
    public long wisdomTournamentEndTime = 0;

    // notifs daily goal
    public boolean sendSpinnerNotif = true;
    /**
     * These notification and unlock flags start as true, so with no file or no matching key the
     * features count as on; the daily puzzle pair below starts as false instead.
     */
    public boolean spinnerUnlocked = true;
    public boolean sendDailyGoalsReminderNotif = true;
    public boolean sendWotdReminderNotif = true;
    public boolean dailyGoalsUnlocked = true;

    public boolean sendDailyPuzzleNotif = false;
    public boolean dailyPuzzleUnlocked = false;


    // localization
    public String currentLanguageCode = "";

    /**
     * Integer variants keyed by long experiment names. load fills it from the "auid" and "asi"
     * keys, and getChosenVariant reads it before its own fallback.
     */
    public HashMap<String, Integer> experimentMap = new HashMap<>();
    /**
     * String parameters keyed by long names, filled by load from the "auid_var" and "alaic_var"
     * keys and read first by getRawRuntime.
     */
    public HashMap<String, String> runtimeStrings = new HashMap<>();

    public int admonLimitedAdTypesInit = 0;
    public String admonLimitedAdTypesInitVar1 = "";
    public String admonLimitedAdTypesInitVar2 = "";

    //restart game experiments
    public int restartGameExperimentVariant = 0;
    /**
     * Five minutes until the "rd" key gives another value.
     */
    public int restartGameDurationInMinutes = 5;

    //spe notifs related params
    public boolean speEventStartNotif = false;
    public long speEventEndTimestamp = 0;
    public boolean eligibleForSpeNotifs = false;

    public boolean speStageCompleteNotif = false;
    public boolean speSceneCompleteNotif = false;
    
    /**
     * Throws when no Context has been stored. Otherwise it returns the one instance after
     * reloading it, so every call does file I/O and a JSON parse. load swallows its own errors, so
     * a missing or malformed file still yields an instance holding its previous or initial values.
     */
    public static NativeGameConfig get() throws Exception {
        if(appContext == null) {
            // throw an exception if context is missing
            throw new Exception("game: context must be initialized before asking for game object.");
        }

        if(instance == null) {
            instance = new NativeGameConfig();
        }
        // Runs on every call, not only on creation, so each get picks up the latest file contents.
        instance.load();
        return instance;
    }

    /**
     * Sends the counter only when firstLaunch is already true, which requires an earlier get or
     * load to have found no data file.
     */
    public static void init(MainActivity act) {
        if(NativeGameConfig.firstLaunch) {
            ServerRequest.setContext(act);
            // The timestamp becomes the counter's fifth argument as a decimal string through
            // concatenation.
            long currentTimeStamp = NativeBridge.getCurrentTimestamp();
            Analytics.trackCounterImmediate("first_launch", "start", "", "", currentTimeStamp+"", NativeBridge.getOsVersion(), "", "", "");
        }
    }

    public static boolean isContextSet(){
        return appContext != null;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    public int getAdmonBannerLatencyImprovementExperiment(){
        return admonBannerLatencyImprovementExperiment;
    }

    public int getAdmonLatencyTrackingEnabled(){
        return admonLatencyTrackingEnabled;
    }


    /**
     * Looks the experiment up in experimentMap first, then in a fixed fallback list, and returns 0
     * for anything else. For example, a file holding "asi": 2 makes
     * getChosenVariant("admon_selective_init") return 2.
     */
    public int getChosenVariant(String experiment) {
        try {
            // The check uses the shared static instance, but the lookups below read this object's
            // own fields.
            if (instance == null) {
                instance = get();
            }

            if(experimentMap.containsKey(experiment)) {
                Integer variant = experimentMap.get(experiment);
                // A key mapped to null skips this return and ends in the final return of 0.
                if (variant != null) {
                    return variant;
                }
            } else{
                // Only names absent from the map reach this switch; "admon_limited_ad_types_init"
                // maps to the field set from the "alai" key.
                switch (experiment) {
                    case "admon_limited_ad_types_init":
                        return admonLimitedAdTypesInit;
                }
            }

        } catch (Exception e) {
            Log.d("solitaireassociation", "");
            // Reached when get throws, that is, when no Context has been stored yet.
            return 0;
        }
        return 0;
    }

    public int getConsecutiveLogins() {
        return consecutiveLogins;
    }

    public int getCohortOfUser(){
        return cohortOfUser;
    }

    public Boolean isValidCmpExperiment(){
        return validCmpExperiment;
    }

    /**
     * Maps the stored code for callers: empty gives "en", "id" gives "in", and any other value
     * such as "fr" is returned unchanged.
     */
    public String getCurrentLanguageCode() {
        if(currentLanguageCode.isEmpty()){
            return "en";
        }
        // "in" is the older two-letter code for Indonesian that Java's Locale also uses.
        if(currentLanguageCode.equals("id"))
            return "in";
        return currentLanguageCode;
    }

    public long getD0NotifTimeStamp() {
        return d0NotifTimeStamp;
    }

    /**
     * Returns the live map, not a copy, so a caller's changes alter what getChosenVariant returns.
     */
    public HashMap<String, Integer> getExperimentMap() {
        return experimentMap;
    }

    public String getFilePathForTextNotifConfig() {
        return filePathForTextNotifConfig;
    }

    public String getGameEnv() { return gameEnv; }
    public int getLastLogin() {
        return lastLogin;
    }

    public int getMemoryTrackingSwitch(){
        return memoryTrackingSwitch;
    }

    public int getNotifRandomMinute() {
        return notifRandomMinute;
    }

    public String getPsId() {
        return psId;
    }

    public int getPuzzlesCompleted() {
        return puzzlesCompleted;
    }

    // string runtime params loaded from the native data file
    public String getRawRuntime(String runtime) {
        try {
            if (instance == null) {
                instance = get();
            }
            if(runtimeStrings.containsKey(runtime)) {
                return runtimeStrings.get(runtime);
            }

            // Each case here returns a field filled by load from the key of the same short name,
            // such as "aapsev_bn" or "alai_var1".
            switch (runtime) {
                case "admon_limited_ad_types_init_var1": return admonLimitedAdTypesInitVar1;
                case "admon_limited_ad_types_init_var2": return admonLimitedAdTypesInitVar2;
                case "aapsev_bn": return aapsevBn;
                case "aapsev_it": return aapsevIt;
                case "aapsev_rv": return aapsevRv;

            }
        } catch (Exception e) {
            Log.d("solitaireassociation", "");
            return null;
        }

        return null;
    }

    public int getRestartGameDurationInMinutes() {
        return restartGameDurationInMinutes;
    }

    public int getRestartGameExperimentVariant() {
        return restartGameExperimentVariant;
    }

    public int getSoundTrackingSwitch(){
        return soundTrackingSwitch;
    }

    public long getSpeEventEndTimestamp() {
        return speEventEndTimestamp;
    }

    public String getSyncId() {
        return syncId;
    }

    public int getTextNotifVariant(){
        return textNotifVariant;
    }

    public int getTotalPuzzles() {
        return totalPuzzles;
    }

    public String getTrackingRefId() {
        return trackingRefId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public long getWisdomTournamentEndTime() {
        return wisdomTournamentEndTime;
    }

    public boolean isDailyGoalsUnlocked() {
        return dailyGoalsUnlocked;
    }

    public boolean isDailyPuzzleUnlocked() {
        return dailyPuzzleUnlocked;
    }

    public boolean isEligibleForSpeNotifs() {
        return eligibleForSpeNotifs;
    }

    public boolean isInWisdomTournamentVariant() {
        return inWisdomTournamentVariant;
    }

    public boolean isInstalledFromDtBuild() {
        return installedFromDtBuild;
    }

    public boolean isSpinnerUnlocked() {
        return spinnerUnlocked;
    }

    public boolean isWisdomTournamentStartNotifEligible() {
        return wisdomTournamentStartNotifEligible;
    }

    public boolean isWisdomTournamentStartedForUser() {
        return wisdomTournamentStartedForUser;
    }

    /**
     * The next load overwrites this value whenever the file carries a "tr" key.
     */
    @SuppressWarnings("unused")
    public void setTrackingRefId(String trackingRefId) {
        this.trackingRefId = trackingRefId;
    }

    public boolean shouldSendDailyGoalsReminderNotification() {
        return sendDailyGoalsReminderNotif;
    }

    public boolean shouldSendDailyPuzzleNotif() {
        return sendDailyPuzzleNotif;
    }

    public boolean shouldSendSpinnerNotif() {
        return sendSpinnerNotif;
    }

    public boolean shouldSendWotdReminderNotification() {
        return sendWotdReminderNotif;
    }

    public boolean shouldShowSPEEventStartNotif() {
        return speEventStartNotif;
    }

    public boolean shouldShowSPESceneCompleteNotif() {
        return speSceneCompleteNotif;
    }

    public boolean shouldShowSPEStageCompleteNotif() {
        return speStageCompleteNotif;
    }

    public boolean shouldUseLocalFileForTextNotifConfig() {
        return useLocalFileForTextNotifConfig;
    }
    public boolean shouldUseRV2() {
        return useRV2;
    }

    /**
     * Reads the data file at the path AppHelper builds and copies recognised keys into fields or
     * lookups. It catches every exception, so callers never see a failure.
     */
    public void load()
    {
        String path = AppHelper.getFlutterFilePath("sas_native_data.json");
        File jsonFile = new File(path);
        String jsonString;
        try {
            FileInputStream fs = new FileInputStream(jsonFile);
            jsonString = AppHelper.convertStreamToString(fs);
            // An empty file returns at once, leaving every field as it was before this call.
            if(jsonString.isEmpty())
            {
                Log.d("solitaireassociation", "game: native json is empty ");
                return;
            }
            // Text that is not a JSON object makes this constructor throw, and the general catch
            // below only logs it.
            JSONObject jsonObject = new JSONObject(jsonString);
            // Every key is guarded by has, but a value of the wrong type makes getInt, getString,
            // getBoolean or getLong throw and stop the parse. Fields assigned earlier keep their
            // new values while later ones keep their old ones.
            if(jsonObject.has("nrm"))
            {
                notifRandomMinute = jsonObject.getInt("nrm");
            }
            if(jsonObject.has("ll"))
            {
                lastLogin = jsonObject.getInt("ll");
            }
            if(jsonObject.has("cl"))
            {
                consecutiveLogins = jsonObject.getInt("cl");
            }
            if(jsonObject.has("pi"))
            {
                psId = jsonObject.getString("pi");
            }
            if(jsonObject.has("sid"))
            {
                syncId = jsonObject.getString("sid");
            }
            if(jsonObject.has("tr"))
            {
                trackingRefId = jsonObject.getString("tr");
            }
            if(jsonObject.has("surv2"))
            {
                useRV2 = jsonObject.getBoolean("surv2");
            }
            if(jsonObject.has("dt"))
            {
                installedFromDtBuild = jsonObject.getBoolean("dt");
            }
            if(jsonObject.has("uln"))
            {
                useLocalFileForTextNotifConfig = jsonObject.getBoolean("uln");
            }
            if(jsonObject.has("fpn"))
            {
                filePathForTextNotifConfig = jsonObject.getString("fpn");
            }
            if(jsonObject.has("tnv"))
            {
                textNotifVariant = jsonObject.getInt("tnv");
            }
            if(jsonObject.has("gameEnv"))
            {
                gameEnv = jsonObject.getString("gameEnv");
            }
            if(jsonObject.has("aapsev_bn"))
            {
                aapsevBn = jsonObject.getString("aapsev_bn");
            }
            if(jsonObject.has("aapsev_it"))
            {
                aapsevIt = jsonObject.getString("aapsev_it");
            }
            if(jsonObject.has("aapsev_rv"))
            {
                aapsevRv = jsonObject.getString("aapsev_rv");
            }
            if(jsonObject.has("latencyTrackingSwitch"))
            {
                // The file key "latencyTrackingSwitch" feeds admonLatencyTrackingEnabled, which
                // getAdmonLatencyTrackingEnabled returns.
                admonLatencyTrackingEnabled = jsonObject.getInt("latencyTrackingSwitch");
            }
            if(jsonObject.has("memoryTrackingSwitch"))
            {
                memoryTrackingSwitch = jsonObject.getInt("memoryTrackingSwitch");
            }
            if(jsonObject.has("soundTrackingSwitch"))
            {
                soundTrackingSwitch = jsonObject.getInt("soundTrackingSwitch");
            }
            if(jsonObject.has("bannerLatencyImprovementExperiment"))
            {
                admonBannerLatencyImprovementExperiment = jsonObject.getInt("bannerLatencyImprovementExperiment");
            }
            if(jsonObject.has("d0nts"))
            {
                // Timestamps are read with getLong into long fields, so values beyond int range
                // are kept.
                d0NotifTimeStamp = jsonObject.getLong("d0nts");
            }
            if(jsonObject.has("coh"))
            {
                cohortOfUser = jsonObject.getInt("coh");
            }

            if(jsonObject.has("vce"))
            {
                validCmpExperiment = jsonObject.getBoolean("vce");
            }

            if(jsonObject.has("lc"))
            {
                currentLanguageCode = jsonObject.getString("lc");
            }

            // Stored under a long name so that getChosenVariant("admon_uid_integration") finds it;
            // "auid": 1 there returns 1.
            if(jsonObject.has("auid")) {
                experimentMap.put("admon_uid_integration", jsonObject.getInt("auid"));
            }
            if(jsonObject.has("auid_var1")) {
                runtimeStrings.put("admon_uid_integration_var1", jsonObject.getString("auid_var1"));
            }

            if(jsonObject.has("auid_var2")) {
                runtimeStrings.put("admon_uid_integration_var2", jsonObject.getString("auid_var2"));
            }

            if(jsonObject.has("userEmail")) {
                userEmail = jsonObject.getString("userEmail");
            }

            // Kept in a field rather than in experimentMap, so getChosenVariant reaches it only
            // through its switch fallback.
            if(jsonObject.has("alai")) {
                admonLimitedAdTypesInit = jsonObject.getInt("alai");
            }

            if(jsonObject.has("alai_var1")) {
                admonLimitedAdTypesInitVar1 = jsonObject.getString("alai_var1");
            }

            if(jsonObject.has("alai_var2")) {
                admonLimitedAdTypesInitVar2 = jsonObject.getString("alai_var2");
            }

            if(jsonObject.has("asi")) {
                experimentMap.put("admon_selective_init", jsonObject.getInt("asi"));
            }

            // Country-specific strings go into runtimeStrings under names that getRawRuntime finds
            // in its map lookup.
            if(jsonObject.has("alaic_var1")) {
                runtimeStrings.put("admon_limited_ad_types_init_country_var1", jsonObject.getString("alaic_var1"));
            }

            if(jsonObject.has("alaic_var2")) {
                runtimeStrings.put("admon_limited_ad_types_init_country_var2", jsonObject.getString("alaic_var2"));
            }

            if(jsonObject.has("wtv")) {
                inWisdomTournamentVariant = jsonObject.getBoolean("wtv");
            }

            if(jsonObject.has("wtsne")) {
                wisdomTournamentStartNotifEligible = jsonObject.getBoolean("wtsne");
            }

            if(jsonObject.has("wtsu")) {
                wisdomTournamentStartedForUser = jsonObject.getBoolean("wtsu");
            }

            if(jsonObject.has("wtet")) {
                wisdomTournamentEndTime = jsonObject.getLong("wtet");
            }

            if (jsonObject.has("fsp")) {
                sendSpinnerNotif = jsonObject.getBoolean("fsp");
            }

            if (jsonObject.has("isu")) {
                spinnerUnlocked = jsonObject.getBoolean("isu");
            }

            if (jsonObject.has("dgr")) {
                sendDailyGoalsReminderNotif = jsonObject.getBoolean("dgr");
            }

            if (jsonObject.has("wotdr")) {
                sendWotdReminderNotif = jsonObject.getBoolean("wotdr");
            }

            if (jsonObject.has("idgu")) {
                dailyGoalsUnlocked = jsonObject.getBoolean("idgu");
            }

            if (jsonObject.has("dpn")) {
                sendDailyPuzzleNotif = jsonObject.getBoolean("dpn");
            }

            if (jsonObject.has("idpu")) {
                dailyPuzzleUnlocked = jsonObject.getBoolean("idpu");
            }

            // restart game experiment
            if (jsonObject.has("irv")) {
                restartGameExperimentVariant = jsonObject.getInt("irv");
            }

            if (jsonObject.has("rd")) {
                // Replaces the five-minute default only when the key is present.
                restartGameDurationInMinutes = jsonObject.getInt("rd");
            }

            if (jsonObject.has("se")) {
                speEventStartNotif = jsonObject.getBoolean("se");
            }

            if (jsonObject.has("sen")) {
                speEventEndTimestamp = jsonObject.getLong("sen");
            }

            if (jsonObject.has("is")) {
                eligibleForSpeNotifs = jsonObject.getBoolean("is");
            }

            if (jsonObject.has("ses")) {
                speStageCompleteNotif = jsonObject.getBoolean("ses");
            }

            if (jsonObject.has("sec")) {
                speSceneCompleteNotif = jsonObject.getBoolean("sec");
            }

            // Reached only after every key has been parsed without an exception.
            Log.d("solitaireassociation", "game: jsonString: " + jsonString);
        }
        catch (FileNotFoundException e)
        {
            // Caught before the general handler so that a missing file marks a first launch
            // instead of only being logged.
            NativeGameConfig.firstLaunch = true;
            Log.d("solitaireassociation", "game: load exception file not found " + e.getMessage());
        }
        catch (Exception e)
        {
            // Any other failure, including JSON parse and type errors, is logged and then ignored.
            Log.d("solitaireassociation", "game: load exception " + e.getMessage());
        }

    };

}
