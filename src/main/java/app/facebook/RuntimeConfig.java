/*
 * Holds runtime settings as a flat JSONObject parsed from a locally stored file and reads single
 * values from it. init stores the context and calls load, which rebuilds runtimeData from the
 * file's "r" string. getRawRuntimeInt and getRawRuntimeStringAdmon read that map, while
 * getRawRuntimeString asks NativeGameConfig instead. Until a load succeeds, runtimeData is empty,
 * so lookups give 0 or null.
 */
package app.facebook;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import app.admon.AdmonSettings;
import app.admon.GameBridge;
import app.admon.NativeGameConfig;

public class RuntimeConfig {
    public static Context context;
    public static JSONObject runtimeData = new JSONObject();

    public static void setContext(Context c) {
        context = c;
    }

    public static void init(Context c) {
        setContext(c);
        load();
    }

    public static boolean load(){
        try {
            // Get data from file
            String rawData = GameBridge.loadFromLocalStorage(AdmonSettings.runtimeFileName);
            Log.d("solitaireassociation", rawData);
            JSONObject jsonData = new JSONObject(rawData);
            String runtime = jsonData.getString("r").replace("\\u0026", "&");
            // Entries are "key,value" pairs separated by ';'
            runtimeData = new JSONObject();
            String[] parts = runtime.split(";");
            for(String p: parts){
                // Limit 2 keeps later commas in the value: "a,b,c" gives key "a" and value "b,c".
                // An entry with no comma, such as the empty tail after a final ';', is skipped. A
                // repeated key keeps its last value.
                String[] kv = p.split(",", 2);
                if(kv.length==2){
                    runtimeData.put(kv[0], kv[1]);
                }
            }
            return true;
        } catch (Exception e) {
            Log.i("solitaireassociation", "No data for PSRuntime yet.");
            return false;
        }
    }

    public static int getRawRuntimeInt(String key){
        Log.d("solitaireassociation", "calling getRawRuntime PSRuntime"+key);
        int val = 0;
        try {
            // getInt also converts numeric strings such as "5". A missing or non-numeric key logs
            // the exception and returns 0.
            val = runtimeData.getInt(key);
            Log.d("solitaireassociation", "value getRawRuntime PSRuntime" + val);
        } catch (Exception e) {
            Analytics2.logException(e);
        }

        return val;

    }
    public static String getRawRuntimeString(String key){
        Log.d("solitaireassociation", "calling getRawRuntime PSRuntime"+key);
        String val = null;
        try {
            val = NativeGameConfig.get().getRawRuntime(key);
            Log.d("solitaireassociation", "value getRawRuntime PSRuntime" + val);
        } catch (Exception e) {
            Analytics2.logException(e);
        }

        return val;

    }

    public static String getRawRuntimeStringAdmon(String key){
        Log.d("solitaireassociation", "Admon calling getRawRuntime PSRuntime "+key);
        String val = null;
        if(runtimeData == null) return val;
        try {
            if(runtimeData.has(key)) {
                val = runtimeData.getString(key);
            }
            Log.d("solitaireassociation", "Admon value getRawRuntime PSRuntime " + val + " " + runtimeData);
        } catch (Exception e) {
            Analytics2.logException(e);
        }

        return val;

    }
}
