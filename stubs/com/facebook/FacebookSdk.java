// Stand-in for the Facebook SDK entry point (com.facebook.FacebookSdk): no Facebook app or server here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
