package app.facebook;

import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game server's counters. A counter is a name and eight levels. trackCounter and
 * trackCounterNative queue one (the native ones are marked as raised by the native side);
 * trackCounterImmediate queues one and sends the queue at once, and the queue also goes out once
 * it holds BATCH_SIZE counters. The queue is posted to the server's track controller through
 * ServerRequest, and waits while no context is set. The last LAST_N counters are kept for the
 * help-center report (getLastNJsTracking).
 */
public class Analytics {
    public static final int BATCH_SIZE = 20;
    public static final int LAST_N = 10;

    public static Context context;
    public static Analytics instance;

    static final List<JSONObject> pending = new ArrayList<>();
    static final ArrayDeque<JSONObject> lastCounters = new ArrayDeque<>();

    public static void setContext(Context context) {
        Analytics.context = context;
    }

    public static Analytics get() throws Exception {
        if (context == null) {
            throw new Exception("Analytics context must be initialized before asking for Analytics object.");
        }
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public static void trackCounter(String counter, String level1, String level2, String level3, String level4,
                                    String level5, String level6, String level7, String level8) {
        add(false, counter, level1, level2, level3, level4, level5, level6, level7, level8);
    }

    public static void trackCounterNative(String counter, String level1, String level2, String level3, String level4,
                                          String level5, String level6, String level7, String level8) {
        add(true, counter, level1, level2, level3, level4, level5, level6, level7, level8);
    }

    public static void trackCounterImmediate(String counter, String level1, String level2, String level3, String level4,
                                             String level5, String level6, String level7, String level8) {
        add(false, counter, level1, level2, level3, level4, level5, level6, level7, level8);
        flush();
    }

    /** The last counters, oldest first, as a JSON array string. */
    public static synchronized String getLastNJsTracking() {
        return new JSONArray(lastCounters).toString();
    }

    static void add(boolean raisedNatively, String counter, String... levels) {
        JSONObject entry = new JSONObject();
        boolean full;
        try {
            entry.put("c", counter);
            JSONArray levelArray = new JSONArray();
            for (String level : levels) {
                levelArray.put(level == null ? "" : level);
            }
            entry.put("l", levelArray);
            entry.put("n", raisedNatively ? 1 : 0);
            entry.put("ts", NativeBridge.getCurrentTimestamp());
        } catch (Exception e) {
            Analytics2.logException(e);
            return;
        }
        Log.d("solitaireassociation", "counter: " + entry);
        synchronized (Analytics.class) {
            pending.add(entry);
            lastCounters.addLast(entry);
            while (lastCounters.size() > LAST_N) {
                lastCounters.removeFirst();
            }
            full = pending.size() >= BATCH_SIZE;
        }
        if (full) {
            flush();
        }
    }

    /** Posts the queued counters, if there are any and a context to send them with. */
    public static void flush() {
        JSONArray counters;
        synchronized (Analytics.class) {
            if (context == null || pending.isEmpty()) {
                return;
            }
            counters = new JSONArray(pending);
            pending.clear();
        }
        try {
            JSONObject request = new JSONObject();
            request.put("c", "track");
            request.put("a", "counters");
            JSONObject data = new JSONObject();
            data.put("g", "52");
            data.put("counters", counters);
            request.put("d", data);
            HashMap<String, String> params = new HashMap<>();
            params.put("data", request.toString());
            if (ServerRequest.context == null) {
                ServerRequest.setContext(context);
            }
            new ServerRequest(GameServer.url("/track/rest")).sendHttpRequest("track", "counters", params);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }
}
