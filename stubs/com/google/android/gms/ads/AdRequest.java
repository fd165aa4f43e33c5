// Stand-in for the Google Mobile Ads ad request: network extras by adapter class.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<Class<?>, Bundle> networkExtras;

    protected AdRequest(Builder builder) {
        this.networkExtras = new HashMap<>(builder.networkExtras);
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    /**
     * The CPM an ad of this request is priced at: the AdMob adapter's "rusd" floor extra (CPM in
     * cents), 0.0 without one.
     */
    double getFloorCpm() {
        Bundle extras = networkExtras.get(com.google.ads.mediation.admob.AdMobAdapter.class);
        if (extras == null) {
            return 0.0;
        }
        try {
            String rusd = extras.getString("rusd");
            return rusd == null ? 0.0 : Double.parseDouble(rusd) / 100.0;
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
