// Stand-in for the IAB Open Measurement SDK: one measured ad session. It keeps its state; nothing
// is sent anywhere.
package com.iab.omid.library.audiomob.adsession;

import android.view.View;

public final class AdSession {
    private boolean started = false;
    private boolean finished = false;

    private AdSession() {
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!com.iab.omid.library.audiomob.Omid.isActive()) throw new IllegalStateException("Method called before OM SDK activation");
        if (configuration == null) throw new IllegalArgumentException("AdSessionConfiguration is null");
        if (context == null) throw new IllegalArgumentException("AdSessionContext is null");
        return new AdSession();
    }

    public void start() {
        if (finished) throw new IllegalStateException("AdSession is finished");
        started = true;
    }

    public void finish() {
        finished = true;
    }

    public void registerAdView(View view) {
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (!finished && view == null) throw new IllegalArgumentException("FriendlyObstruction is null");
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }
}
