/*
 * Keeps daily-quest and cross-promo notification settings read from JSON text in GameBridge2 local
 * storage. setContext must run before get(), which builds one shared instance lazily and reloads
 * storage on every call. The static save methods write the quest file and the cross-promo file
 * that loadFromStorage later reads. Loading takes the quest flags first, then fills the
 * cross-promo fields and the three parallel lists from the dedicated file or, if that is empty,
 * from the quest JSON. Getters return the loaded values, with defaults for indices past the end of
 * a list.
 */
package app.store;

import app.admon.GameBridge2;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestManager {

    /**
     * Created by get() on its first call and reused afterwards; public, so other code can also
     * replace it.
     */
    public static QuestManager instance = null;

    /**
     * Only null-checked in this class; get() throws until it is set.
     */
    public static Context appContext;

    public boolean shouldShowDailyQuestNotif = false;

    public boolean isDailyQuestCompleted = false;

    /**
     * Read as a long, though saveNotifData writes an int number of seconds.
     */
    public long dailyQuestUnlockTime = 0;

    /**
     * Stays true until globalNotifCap is read; a stored value that is neither Integer nor Boolean
     * sets it to false.
     */
    public boolean shouldObeyGlobalNotifCap = true;

    public int     xpromoNotifCap = 0;
    public JSONObject xpromoNotifs = new JSONObject();

    /**
     * Replaced whole when xpromoNotfInformation is present; otherwise keeps its contents across
     * reloads.
     */
    public JSONArray xpromoNotifAlarms = new JSONArray();

    public boolean shouldSetXpromoAlarm = false;

    /**
     * Parallel raw lists indexed by notification type, holding String, Double and Integer values;
     * cleared and refilled on each setUpXpromoNotifInformation call.
     */
    public ArrayList notifStrings      = new ArrayList();
    public ArrayList notifRewards      = new ArrayList();
    public ArrayList notifRewardTypes  = new ArrayList();




    /**
     * Each call rereads storage; a failed load is logged and the instance is returned with
     * whatever values it already had, since the boolean result is ignored.
     */
    public static QuestManager get() throws Exception {
        if (appContext == null){
            throw new Exception("Quest context must be initialized before asking for game object.");
        }
        if (instance == null){
            instance = new QuestManager();
        }
        instance.loadFromStorage();
        return instance;
    }

    public static boolean isContextSet() {
        if (appContext == null) {
            return false;
        }
        return true;
    }

    /**
     * Overwrites the whole quest file, so any xpromoNotifs stored there is dropped; if the
     * cross-promo file is empty, the next load then finds no xpromoNotifs and leaves the three
     * lists empty.
     */
    public static void saveNotifData(int unlockTimeinSeconds, boolean shouldShowDailyQuestNotif, boolean isDailyQuestCompleted) {
        String fileName = "notif_sas_quests.json";
        try{
            JSONObject data = new JSONObject();
            data.put("shouldShowDailyQuestNotif", shouldShowDailyQuestNotif);
            data.put("isDailyQuestCompleted", isDailyQuestCompleted);
            data.put("dailyQuestUnlockTime", unlockTimeinSeconds);
            String jsonString = data.toString();
            GameBridge2.saveToLocalStorage(fileName, jsonString);
        }catch (Exception e){
            GameBridge2.logException(e);
        }
    }
    /**
     * Parses first, so malformed text is only logged and nothing is written; what is stored is the
     * re-serialized object.
     */
    public static void saveXpromoNotifData(String xpromoNotifData){
        String fileName = "come_back_notif_sas_quests.json";
        try{
            JSONObject data = new JSONObject(xpromoNotifData);
            String jsonString = data.toString();
            GameBridge2.saveToLocalStorage(fileName, jsonString);
        }catch (Exception e){
            GameBridge2.logException(e);
        }
    }
    public static void setContext(Context context) {
        appContext = context;
    }

    public final boolean loadFromStorage() {
        try{
            String fileName = "notif_sas_quests.json";
            String jsonString = GameBridge2.loadFromLocalStorage(fileName);
            // Falls back to sas_quests.json only when the first file is null or empty; false is
            // returned early only when the fallback is null, while an empty fallback fails parsing
            // and lands in the catch.
            if (jsonString == null || jsonString.equals("")){
                fileName = "sas_quests.json";
                jsonString = GameBridge2.loadFromLocalStorage(fileName);
                if (jsonString == null){
                    return false;
                }
            }
            JSONObject data = new JSONObject(jsonString);
            // Each key is applied only when present and not JSON null, so missing keys keep the
            // instance's earlier values.
            if (!data.isNull("shouldShowDailyQuestNotif")){
                this.shouldShowDailyQuestNotif =  data.getBoolean("shouldShowDailyQuestNotif");
            }
            if (!data.isNull("isDailyQuestCompleted")){
                this.isDailyQuestCompleted =  data.getBoolean("isDailyQuestCompleted");
            }
            if (!data.isNull("dailyQuestUnlockTime")){
                this.dailyQuestUnlockTime =  data.getLong("dailyQuestUnlockTime");
            }
            // Cross-promo settings come from their own file when it has text, otherwise from the
            // quest JSON, which is parsed a second time.
            String xpromoNotifsString = GameBridge2.loadFromLocalStorage("come_back_notif_sas_quests.json");
            if (xpromoNotifsString != null && !xpromoNotifsString.equals("")){
                JSONObject notifStorageObj = new JSONObject(xpromoNotifsString);
                setUpXpromoNotifInformation(notifStorageObj);
            }else {
                JSONObject mainObj = new JSONObject(jsonString);
                setUpXpromoNotifInformation(mainObj);
            }
        }catch (Exception e){
            // Any parse or type error stops the rest of the load, leaves fields set so far as they
            // are, and reports false.
            GameBridge2.logException(e);
            Log.i("solitaireassociation","No data for quest yet.");
            return false;
        }
        return true;
    }

    public long getDailyQuestUnlockTime(){
        return dailyQuestUnlockTime;
    }

    public boolean getIsDailyQuestCompleted(){
        return isDailyQuestCompleted;
    }

    /**
     * Only the upper bound is checked, so type must be non-negative. Example: with rewards [5.0,
     * 10.0], type 1 returns 10.0 and type 2 returns 0.0.
     */
    public double getNotifRewardForType(int type){
        if (type < notifRewards.size()){
            return (double)notifRewards.get(type);
        }
        return 0.0;
    }

    /**
     * Same bounds rule as the reward getter; past the end it returns 0.
     */
    public int getNotifRewardType(int type){
        if (type < notifRewardTypes.size()){
            return (int)notifRewardTypes.get(type);
        }
        return 0;
    }

    /**
     * Past the end it returns an empty string, never null.
     */
    public String getNotifStringForType(int type){
        if (type < notifStrings.size()){
            return (String) notifStrings.get(type);
        }
        return "";
    }


    public boolean getShouldObeyGlobalNotifCap(){
        return shouldObeyGlobalNotifCap;
    }


    public boolean getShouldShowDailyQuestNotif(){
        return shouldShowDailyQuestNotif;
    }


    /**
     * Returns the live array, so changes made by the caller alter this instance until a reload
     * replaces it.
     */
    public JSONArray getXpromoNotifAlarmsInformation(){
        return xpromoNotifAlarms;
    }

    public int getXpromoNotifCap(){
        return this.xpromoNotifCap;
    }

    public boolean isShouldSetXpromoAlarm(){
        return this.shouldSetXpromoAlarm;
    }

    /**
     * Clears the lists first so no entries from an earlier load survive; scalar fields keep their
     * earlier values when their keys are missing.
     */
    public void setUpXpromoNotifInformation(JSONObject mainObj){
        notifStrings.clear();
        notifRewards.clear();
        notifRewardTypes.clear();
        try{
            if (!mainObj.isNull("xpromoNotifs")){
                xpromoNotifs = mainObj.getJSONObject("xpromoNotifs");
                if (!xpromoNotifs.isNull("xpromoNotfInformation")){
                    xpromoNotifAlarms = xpromoNotifs.getJSONArray("xpromoNotfInformation");
                }
                if (!xpromoNotifs.isNull("xpromoNotifCap")){
                    xpromoNotifCap = xpromoNotifs.getInt("xpromoNotifCap");
                }

                // An Integer counts as true only when it is 1, so 0 or 2 give false; a Boolean is
                // used as is.
                if (!xpromoNotifs.isNull("globalNotifCap")){
                    Object globalNotifCapObj = xpromoNotifs.get("globalNotifCap");
                    boolean globalNotifCap = false;
                    try {
                        if (globalNotifCapObj instanceof Integer){
                            globalNotifCap = xpromoNotifs.getInt("globalNotifCap") == 1 ? true : false;
                        }else if(globalNotifCapObj instanceof Boolean){
                            globalNotifCap = xpromoNotifs.getBoolean("globalNotifCap");
                        }else{
                            throw new Exception("XpromoNotifs globalNotifCap exception "+globalNotifCapObj.toString());
                        }
                    }catch (Exception e)
                    {
                        GameBridge2.logException(e);
                    }

                    shouldObeyGlobalNotifCap = globalNotifCap;
                }

                if (!xpromoNotifs.isNull("shouldSetXpromoAlarm")){
                    shouldSetXpromoAlarm = xpromoNotifs.getBoolean("shouldSetXpromoAlarm");
                }

                // An error partway through, such as a non-numeric reward, jumps to the outer
                // catch, leaving the lists partly filled and later keys unread.
                if (!xpromoNotifs.isNull("notifString")){
                    JSONArray notfStringArray = xpromoNotifs.getJSONArray("notifString");
                    for (int i = 0; i < notfStringArray.length(); i++) {
                        notifStrings.add(notfStringArray.getString(i));
                    }
                }

                if (!xpromoNotifs.isNull("notifRewards")){
                    JSONArray notfRewardsArray = xpromoNotifs.getJSONArray("notifRewards");
                    for (int i = 0; i < notfRewardsArray.length(); i++) {
                        notifRewards.add(notfRewardsArray.getDouble(i));
                    }
                }

                if (!xpromoNotifs.isNull("notifRewardType")){
                    JSONArray notfRewardTypeArray = xpromoNotifs.getJSONArray("notifRewardType");
                    for (int i = 0; i < notfRewardTypeArray.length(); i++) {
                        notifRewardTypes.add(notfRewardTypeArray.getInt(i));
                    }
                }
            }

        }catch (Exception e){
            // Malformed xpromo data is ignored.
        }

    }

}
