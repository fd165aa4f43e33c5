// Stand-in for the Google Mobile Ads ad inspector error.
package com.google.android.gms.ads;

public class AdInspectorError extends AdError {
    public static final int ERROR_CODE_NOT_IN_TEST_MODE = 1;

    public AdInspectorError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
