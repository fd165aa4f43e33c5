// Stand-in for SafeDK's DexBridge hook, which the SafeDK build calls from the Application before
// its own onCreate work; without SafeDK's ad monitoring it only logs.
package com.safedk.android.internal;

import android.content.Context;
import android.util.Log;

public final class DexBridge {
    private DexBridge() {}

    public static void appClassOnCreateBefore(Context context) {
        Log.d("SafeDK", "appClassOnCreateBefore " + context.getPackageName());
    }
}
