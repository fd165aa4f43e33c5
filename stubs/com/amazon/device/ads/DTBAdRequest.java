// Stand-in for the Amazon APS bid request. The stand-in has no demand: every request is answered
// on the main looper with a no-fill failure (a request error when APS is not registered).
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    public void setSizes(DTBAdSize... sizes) {
    }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!AdRegistration.isInitialized()) {
                    callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "APS is not initialized"));
                } else {
                    callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No bid"));
                }
            }
        });
    }
}
