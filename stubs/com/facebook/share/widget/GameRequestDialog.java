// Stand-in for Facebook's game-request dialog: without the Facebook app it cannot show, so a
// request ends in the registered callback's onError.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandIn;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {
    @SuppressWarnings("rawtypes")
    private FacebookCallback callback;

    public GameRequestDialog(Activity activity) {
    }

    @SuppressWarnings("rawtypes")
    public void registerCallback(CallbackManager callbackManager, FacebookCallback callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        StandIn.fail(callback);
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        public Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
