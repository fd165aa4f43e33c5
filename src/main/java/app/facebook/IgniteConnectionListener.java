/*
 * Receives connect and disconnect callbacks from the Ignite service client, records an
 * "ignite_auto_update" counter for each, and forwards the event to IgniteManager.
 */
package app.facebook;

import android.util.Log;

import com.digitalturbine.ignite.cl.aidl.client.callbacks.IConnectionCallback;

public class IgniteConnectionListener implements IConnectionCallback {
    @Override
    public void onConnected() {
        Log.d("solitaireassociation", "Ignite Connected with Ignite Service");
        Analytics.trackCounterNative("ignite_auto_update", "", "", "ignite_service_sdk_connected", "", "", "", "", "");
        IgniteManager.handleIgniteConnected();
    }

    @Override
    public void onDisconnected(String reason) {
        try {
            Log.d("solitaireassociation", "Ignite Disconnected with Ignite Service:" + reason);
            // The disconnect reason goes in the third counter slot. Any failure in logging,
            // tracking or forwarding is only logged.
            Analytics.trackCounterNative("ignite_auto_update", "", ""+reason, "ignite_service_sdk_disconnected", "  ", "", "", "", "");
            IgniteManager.handleIgniteDisconnected(reason);
        }catch (Exception e){
            Analytics2.logException(e);
        }
    }
}
