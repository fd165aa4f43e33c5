/*
 * Builds small JSON messages with route "data_privacy" and hands them to the Flutter side through
 * FlutterBridge. It also passes privacy states coming back from Dart on to GameBridge. Each
 * outgoing message names the Dart operation in "action". Only the login check adds refId and gid.
 */
package app.facebook;

import android.util.Log;

import org.json.JSONObject;

import app.admon.GameBridge;

import bridge.FlutterBridge;

public class DataPrivacyBridge {

    //check and cancel a pending delete request on login
    public static void checkAndCancelDeleteRequestOnLogin(String refId,String gid) {
        JSONObject finalJson_ = new JSONObject();
        try {
            finalJson_.put("route", "data_privacy");
            String action = "checkAndSendCancelDeletionRequestOnLogin";
            finalJson_.put("action", action);
            finalJson_.put("refId",refId);
            finalJson_.put("gid",gid);
        } catch (Exception ignored) {
        }
        // Any exception from put is swallowed, so the message is still sent with whatever fields
        // were set before the failure.
        FlutterBridge.sendDataToFlutterModule(finalJson_.toString(), false);
    }


    //callback from dart to game with the privacy states

    public static void sendDataPrivacyStatesToGame(String states){
       Log.d("solitaireassociation", "Flutter call back to native:" + states);
       // Passes the raw string from Dart on unparsed, so its format is whatever GameBridge
       // expects.
       GameBridge.updateUserPrivacyDataFromDart(states);
    }


    //trigger dart for cancel deletion request
    public static void triggerCancelDeleteRequestOnDart(){

        JSONObject finalJson_ = new JSONObject();
        try {
            finalJson_.put("route","data_privacy");
            String action = "sendCancelDeletionRequest";
            finalJson_.put("action",action);
        } catch (Exception ignored) {
        }
        FlutterBridge.sendDataToFlutterModule(finalJson_.toString(), false);

    }


    public static void triggerStatusUpdateForDataPrivacyRequestsOnDart(){
        JSONObject finalJson_ = new JSONObject();
        try {
            finalJson_.put("route","data_privacy");
            String action = "updateDataRequestStatus";
            finalJson_.put("action",action);
        } catch (Exception ignored) {
        }
        FlutterBridge.sendDataToFlutterModule(finalJson_.toString(), false);

    }

}
