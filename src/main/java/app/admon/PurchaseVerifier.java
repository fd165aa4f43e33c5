package app.admon;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustPlayStorePurchase;
import com.adjust.sdk.AdjustPurchaseVerificationResult;

import org.json.JSONObject;

import app.facebook.Analytics;
import bridge.FlutterBridge;

/**
 * Has Adjust verify a Play Store purchase the game made. The outcome is counted and sent to Dart
 * (route "psUtil", action "purchaseVerificationResult").
 */
public class PurchaseVerifier {

    public void adjustPurchaseVerification(String productId, String purchaseToken, String developerPayload,
                                           String orderId, Double price) {
        AdjustPlayStorePurchase purchase = new AdjustPlayStorePurchase(productId, purchaseToken);
        Adjust.verifyPlayStorePurchase(purchase, result -> onVerified(productId, orderId, price, result));
    }

    static void onVerified(String productId, String orderId, Double price, AdjustPurchaseVerificationResult result) {
        Log.d("solitaireassociation", "adjust purchase verification: " + productId + " " + result.getVerificationStatus()
                + " " + result.getCode() + " " + result.getMessage());
        Analytics.trackCounterImmediate("purchase", "adjust_verification", result.getVerificationStatus(),
                productId, orderId, "" + price, "" + result.getCode(), "1", "");
        try {
            JSONObject data = new JSONObject();
            data.put("route", "psUtil");
            data.put("action", "purchaseVerificationResult");
            data.put("productId", productId);
            data.put("orderId", orderId);
            data.put("status", result.getVerificationStatus());
            data.put("code", result.getCode());
            FlutterBridge.sendDataToFlutterModule(data.toString(), false);
        } catch (Exception e) {
            Log.d("solitaireassociation", "adjust purchase verification not sent " + e);
        }
    }
}
