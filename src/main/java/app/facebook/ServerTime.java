/*
 * Keeps an estimate of server time by pinging the server and then adding the device's monotonic
 * elapsed time since that sync. fetchServerTime sends the "user"/"ping" request. ServerTimeHandler
 * stores the returned "ts" and the elapsedRealtime of that moment in memory, and in shared
 * preferences together with the boot count. getCurrentTime reloads that pair while memory holds
 * -1, discards it after a reboot, and falls back to NativeBridge's timestamp while no server time
 * is known. init must set the context before any of this runs.
 */
package app.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

public class ServerTime {

    public static Context context;
    //    variables to store time and elapsed time
    public static long serverTime = -1;
    /**
     * -1 means not yet loaded from preferences; 0 means reset or never synced, which
     * getCurrentTime treats as unknown.
     */
    public static long elapsedAtSync = -1;
    /**
     * Once true, fetchServerTime sends no more pings for the life of the process; nothing in this
     * class sets it back to false.
     */
    public static boolean timeSynced = false;

    public static Context getContext() {
        return context;
    }

    public static long getServerTime() {
        return serverTime;
    }

    public static long getElapsedAtSync() {
        return elapsedAtSync;
    }

    public static void setTimeSynced(boolean timeSynced) {
        ServerTime.timeSynced = timeSynced;
    }

    public static void setServerTime(long serverTime) {
        ServerTime.serverTime = serverTime;
    }

    public static void setElapsedAtSync(long elapsedAtSync) {
        ServerTime.elapsedAtSync = elapsedAtSync;
    }

    //    static function to fetch server time and elapsed
    public static void fetchServerTime() {
        if (!timeSynced) {
            try {
                HashMap<String, String> data = new HashMap<>();
                JSONObject params = new JSONObject();
                params.put("c", "user");
                params.put("a", "ping");
                data.put("data", params.toString());

                ServerRequest serverRequest = new ServerRequest(GameServer.url("/login/rest"));
                ServerRequest.setContext(ServerTime.context);

                ServerRequest.ResponseHandler timeFetchReqHandler = new ServerTimeHandler();

                serverRequest.setServerRespHandlerObject(timeFetchReqHandler);
                serverRequest.sendHttpRequest("user", "ping", data);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("solitaireassociation", "Server Time Error Logs: " + e.toString());
            }
        }
    }

    public static class ServerTimeHandler extends ServerRequest.ResponseHandler {
        public ServerTimeHandler() {
            super();
        }

        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String stimeStr = jsonObject.getString("ts");
                long stime = Long.parseLong(stimeStr);
                setServerTime(stime);
                long elTime = SystemClock.elapsedRealtime();
                setElapsedAtSync(elTime);
                SharedPreferences sharedPreferences = ServerTime.getContext().getSharedPreferences("in.mellavo.solitaireassociation.serverTimePrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Clearing first removes any other keys in this preferences file before the new
                // pair and boot count are written.
                editor.clear();
                editor.putLong("last_synced_server_time", getServerTime());
                editor.putLong("last_synced_elapsed_time", getElapsedAtSync());
                editor.putInt("last_synced_boot_count", bootCount());
                editor.apply();
                setTimeSynced(true);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("solitaireassociation", "Server Time Error Logs: " + e.toString());
            }
        }

        /**
         * A failed ping leaves timeSynced false, so the next fetchServerTime call tries again.
         */
        @Override
        public void onFailure(VolleyError error) {

        }
    }

    public static void init(Context context){
        ServerTime.context = context;
    }

    //    static function to reset server time and elapsed in case of failure
    public static void resetTime() {
        // Zero marks the time as unknown, so getCurrentTime uses the device timestamp until the
        // next sync. The boot count is dropped by clear and not rewritten, so a later load judges
        // the pair by elapsed time only.
        setServerTime(0);
        setElapsedAtSync(0);

        SharedPreferences sharedPreferences = context.getSharedPreferences("in.mellavo.solitaireassociation.serverTimePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.putLong("last_synced_server_time", serverTime);
        editor.putLong("last_synced_elapsed_time", elapsedAtSync);
        editor.apply();
    }

    //    Check if reset needed
    public static void resetIfInvalid() {
        if (serverTime != -1 && ServerTime.elapsedAtSync != -1) {
            // elapsedRealtime restarts at boot, so a stored value above the current one, or a boot
            // count other than the one saved with the pair, means the device rebooted and the saved
            // pair is stale. A pair saved without a boot count is judged by the elapsed time alone.
            int bootCount = bootCount();
            if (ServerTime.elapsedAtSync > SystemClock.elapsedRealtime()
                    || context.getSharedPreferences("in.mellavo.solitaireassociation.serverTimePrefs", Context.MODE_PRIVATE).getInt("last_synced_boot_count", bootCount) != bootCount) {
                resetTime();
            }
        }
    }

    private static int bootCount() {
        // Returns 0 when the device has no BOOT_COUNT setting. Such devices then always match the
        // saved count, leaving the elapsed-time check to detect reboots.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
    }

    //    static function to get server time
    public static long getCurrentTime() {
        // Runs once per process, while both values are still at their -1 start. Keys never saved
        // load as 0, which leads to the device-timestamp fallback below.
        if (serverTime == -1 || elapsedAtSync == -1) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("in.mellavo.solitaireassociation.serverTimePrefs", Context.MODE_PRIVATE);
            serverTime = sharedPreferences.getLong("last_synced_server_time", 0);
            elapsedAtSync = sharedPreferences.getLong("last_synced_elapsed_time", 0);
            resetIfInvalid();
        }

        if (serverTime == 0) {
            return NativeBridge.getCurrentTimestamp();
        }
        long currentElapsed = SystemClock.elapsedRealtime();
        // Whole seconds are truncated separately. With serverTime 1000, elapsedAtSync 5,900 ms and
        // current elapsed 9,100 ms, the result is 1000 + (9 - 5) = 1004, though only 3.2 s passed.
        // Rounding can therefore shift the estimate by up to one second. The sum also means
        // serverTime is counted in seconds.
        return serverTime + (currentElapsed / 1000 - elapsedAtSync / 1000);
    }
}
