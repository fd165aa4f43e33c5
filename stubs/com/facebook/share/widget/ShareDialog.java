// Stand-in for Facebook's share dialog: without the Facebook app no share dialog can show, so
// canShow is false and a share ends in the registered callback's onError.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandIn;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    @SuppressWarnings("rawtypes")
    private FacebookCallback callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return false;
    }

    @SuppressWarnings("rawtypes")
    public void registerCallback(CallbackManager callbackManager, FacebookCallback callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        StandIn.fail(callback);
    }
}
