package in.mellavo.common;

import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.OnDeferredDeeplinkResponseListener;

import org.json.JSONObject;

import app.facebook.Analytics;
import bridge.FlutterBridge;

/**
 * Told by Adjust of the deep link an install came with (a deferred deep link). It is counted and
 * passed to Dart (route "psUtil", action "deferredDeeplink"), and Adjust then opens it, so it also
 * reaches MainActivity as a deep link.
 */
public class DeferredDeeplinkListener implements OnDeferredDeeplinkResponseListener {

    public final GameApplication application;

    public DeferredDeeplinkListener(GameApplication application) {
        this.application = application;
    }

    @Override
    public boolean launchReceivedDeeplink(Uri deeplink) {
        Log.d("solitaireassociation", "Adjust: deferred deep link " + deeplink);
        Analytics.trackCounterNative("install", "deferred_deeplink", "" + deeplink, "", "", "", "", "1", "");
        try {
            JSONObject json = new JSONObject();
            json.put("route", "psUtil");
            json.put("action", "deferredDeeplink");
            json.put("deeplink", "" + deeplink);
            FlutterBridge.sendDataToFlutterModule(json.toString(), true);
        } catch (Exception e) {
            Log.d("solitaireassociation", "Adjust: deferred deep link not sent " + e);
        }
        return true;
    }
}
