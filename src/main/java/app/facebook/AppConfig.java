package app.facebook;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

import app.admon.GameBridge;

/**
 * The player's profile as the game keeps it in its native data file (sas_native_data.json, the
 * file NativeGameConfig reads): ids, the name and email the player chose, the profile's hash and
 * creation time. Each get() re-reads the file; a key the file lacks keeps its last value.
 */
public class AppConfig {
    public static Context context;
    public static AppConfig instance;

    public String psId = "";
    public String trackingRefId = "";
    public String chosenName = "";
    public String chosenEmail = "";
    public String gameUserInfoHash = "";
    public String created = "";
    public String email = "";

    public static void setContext(Context context) {
        AppConfig.context = context;
    }

    public static AppConfig get() throws Exception {
        if (context == null) {
            throw new Exception("AppConfig context must be initialized before asking for AppConfig object.");
        }
        if (instance == null) {
            instance = new AppConfig();
        }
        instance.load();
        return instance;
    }

    /** What a request about the player's Facebook friends is based on: the token, ref id and Facebook id. */
    public static HashMap<String, String> getBaseMap() {
        HashMap<String, String> base = new HashMap<>();
        base.put("fbAccessToken", FacebookBridge.getAccessToken());
        base.put("refId", instance == null ? "" : instance.trackingRefId);
        base.put("fbid", FacebookBridge.getUserID());
        return base;
    }

    public void load() {
        String raw = GameBridge.loadFromLocalStorage("sas_native_data.json");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        try {
            JSONObject data = new JSONObject(raw);
            psId = data.optString("pi", psId);
            trackingRefId = data.optString("tr", trackingRefId);
            chosenName = data.optString("cn", chosenName);
            chosenEmail = data.optString("ce", data.optString("userEmail", chosenEmail));
            gameUserInfoHash = data.optString("gi", gameUserInfoHash);
            created = data.optString("createdAt", created);
            email = data.optString("email", email);
        } catch (Exception e) {
            Log.d("solitaireassociation", "app config: load exception " + e.getMessage());
        }
    }

    public String getPsId() {
        return psId;
    }

    public String getTrackingRefId() {
        return trackingRefId;
    }

    public String getChosenName() {
        return chosenName;
    }

    public String getChosenEmail() {
        return chosenEmail;
    }

    public String getGameUserInfoHash() {
        return gameUserInfoHash;
    }

    public String getCreated() {
        return created;
    }

    public String getEmail() {
        return email;
    }
}
