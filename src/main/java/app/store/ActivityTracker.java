package app.store;

import android.app.Activity;
import android.database.Cursor;

import app.admon.AppHelper;
import app.facebook.Analytics2;
import app.facebook.NativeBridge;

/**
 * What the game shares with the studio's other games (GamePackages) on this device. The game hands
 * its shared data in (shareDataBetweenGames) and asks for it back (gettingSharedData); it is kept
 * in the shared-data table (ShareDataHelper: one row for this game, with the time and the games it
 * is shared to).
 */
public class ActivityTracker {
    public static Activity activity;

    public static void setActivity(Activity act) {
        activity = act;
    }

    public static void shareDataBetweenGames(String shareData, String shareTo) {
        try (ShareDataHelper helper = new ShareDataHelper(activity)) {
            helper.insertContact(shareData, NativeBridge.getCurrentTimestamp(), shareTo);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }

    /**
     * Hands the stored shared data to the game's callback named nextSafeBridgeFunction; with none
     * stored yet, the game's own data comes back.
     */
    public static void gettingSharedData(String shareData, String nextSafeBridgeFunction) {
        String stored = null;
        try (ShareDataHelper helper = new ShareDataHelper(activity); Cursor cursor = helper.getData(52)) {
            if (cursor.moveToFirst()) {
                stored = cursor.getString(cursor.getColumnIndexOrThrow("allGamesData"));
            }
        } catch (Exception e) {
            Analytics2.logException(e);
        }
        AppHelper.sendJSCallBack(nextSafeBridgeFunction, stored != null ? stored : shareData);
    }

    /** apps: package names separated by commas. */
    public static boolean areAnyOfTheAppsInstalled(String apps) {
        if (apps == null) {
            return false;
        }
        for (String app : apps.split(",")) {
            if (!app.trim().isEmpty() && NativeBridge.isAppInstalled(app.trim())) {
                return true;
            }
        }
        return false;
    }
}
