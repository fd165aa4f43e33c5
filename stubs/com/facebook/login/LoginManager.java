// Stand-in for Facebook's LoginManager: there is no Facebook app or server to sign in with here,
// so every login attempt ends in the registered callback's onError.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandIn;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        StandIn.fail(callback);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        StandIn.fail(callback);
    }

    public void logOut() {
    }
}
