/*
 * A thin static facade in which each method forwards its arguments to ActivityTracker,
 * FlutterBridge, Analytics, Analytics2, QuestManager, NativeBridge, ConsentBridge or AppHelper.
 * Only sendXpromoNotifTracking adds logic of its own.
 */
package app.admon;

import android.content.Context;

import app.facebook.Analytics;
import app.facebook.Analytics2;
import app.facebook.NativeBridge;
import bridge.FlutterBridge;
import app.store.ActivityTracker;
import app.store.QuestManager;

public class GameBridge2 {
    public static void gettingSharedData(String shareData, String nextSafeBridgeFunction){
        ActivityTracker.gettingSharedData(shareData,nextSafeBridgeFunction);
    }
    public static void saveFileAs(String filename, byte[] data){
    }
    public static void sendDataToFlutterModule(String data, boolean saveForFutureUses, boolean removeRequest) {
        FlutterBridge.sendDataToFlutterModule(data ,saveForFutureUses , removeRequest);
    }
    public static void sendDataToFlutterModule(String data, boolean saveForFutureUses) {
        FlutterBridge.sendDataToFlutterModule(data ,saveForFutureUses );
    }
    public static boolean areAnyOfTheAppsAvailable(String apps){
        return ActivityTracker.areAnyOfTheAppsInstalled(apps);
    }
    public static void shareDataBetweenGames(String shareData, String shareTo){
        ActivityTracker.shareDataBetweenGames(shareData,shareTo);
    }
    public static void setContext(Context contextS){
        Analytics.setContext(contextS);
    }
    public static void sendJSCallBack(String path,String params) {
       // The boolean result of AppHelper.sendJSCallBack is dropped here, so callers cannot see a
       // JSON failure.
       AppHelper.sendJSCallBack(path, params);
    }
    public static void saveNotifData(int notifType, boolean notifEnabled, boolean createDefaultChannel) {
        QuestManager.saveNotifData(notifType,notifEnabled,createDefaultChannel);
    }
    public static void trackCounter(String counter,String level1,String level2,String level3,String level4,String level5,String level6,String level7,String level8){
        Analytics.trackCounter(counter,level1,level2,level3,level4,level5,level6,level7,level8);
    }
    /**
     * Maps event to a phase: 1 is "sent", 0 is "not_sent" with index as the extra data, and 2 is
     * "click". Any other value leaves phase empty but still sends the counter. event must be
     * non-null, because switching on a null Integer throws NullPointerException, and index must be
     * non-null when event is 0.
     */
    public static void sendXpromoNotifTracking(String app, String sessionId, Integer event, Integer index){
        String phase = "", data = "";
        switch (event) {
            case 1:
                phase = "sent";
                break;
            case 0:
                phase = "not_sent";
                data = index.toString();
                break;
            case 2:
                phase = "click";
                break;
        }
        Analytics.trackCounterNative("XPROMO", app, sessionId, "xpromo_notif", phase, data, "","1", "");
    }
    public static void logException(Exception e){
        Analytics2.logException(e);
    }
    public static void showMessage(String text) {
        NativeBridge.showMessage(text);
    }
    public static long getCurrentServerTime() {
        return NativeBridge.getCurrentServerTime();
    }
    public static boolean saveToLocalStorage(String key, String v) {
        // The key and value reach ConsentBridge unchanged, and its boolean result is returned as
        // is.
        return ConsentBridge.saveToLocalStorage(key,v);
    }
    public static String loadFromLocalStorage(String key) {
        return ConsentBridge.loadFromLocalStorage(key);
    }
}
