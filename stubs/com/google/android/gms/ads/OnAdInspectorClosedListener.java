// Stand-in for the Google Mobile Ads ad inspector close listener (a null error means no error).
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    void onAdInspectorClosed(AdInspectorError error);
}
