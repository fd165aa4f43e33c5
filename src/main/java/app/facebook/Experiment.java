/*
 * Keeps a process-wide map from experiment name to chosen variant, filled from a JSON file read
 * through GameBridge local storage. get() throws unless setContext has stored a non-null context,
 * creates the shared instance lazily and reloads the file on every call, so entries accumulate
 * across loads and a repeated name takes its latest value. getChosenVariant reads the static map
 * directly and answers "0" for any name not loaded yet.
 */
package app.facebook;

import android.content.Context;
import android.util.Log;

import app.admon.AdmonSettings;
import app.admon.GameBridge;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Experiment {
    public static Experiment instance;
    public static Context context;
    public static HashMap expMap = new HashMap();
    public String label = null;
    public String tag = null;

    public static Experiment get() throws Exception {
        if (context == null) {
            throw new Exception("Experiment context must be initialized before asking for Experiment object.");
        } else {
            if (instance == null) {
                instance = new Experiment();
            }
            instance.loadExperiments();
            return instance;
        }
    }

    public static String getChosenVariant(String expName) {
        return expMap.containsKey(expName)? (String)expMap.get(expName) : "0";
    }

    public static HashMap getExpMap() {
        return expMap;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Expects the form {"arr":[{"expName":..,"chosenVariant":..}]}; a missing file, bad JSON or
     * missing key lands in the catch and returns false, while entries put before the failing
     * element stay in the map.
     */
    public final boolean loadExperiments() {
        try {
            String experiments = GameBridge.loadFromLocalStorage(AdmonSettings.experimentFileName);
            JSONObject experimentsJsonObject = new JSONObject(experiments);
            JSONArray experimentsArray = experimentsJsonObject.getJSONArray("arr");
            int i = 0;

            while(i < experimentsArray.length()) {
                JSONObject jsonObject = experimentsArray.getJSONObject(i);
                expMap.put(jsonObject.getString("expName"), jsonObject.getString("chosenVariant"));
                ++i;
            }

            return true;
        } catch (Exception e) {
            Log.i("solitaireassociation","No data for Experiment yet.");
            return false;
        }
    }
}
