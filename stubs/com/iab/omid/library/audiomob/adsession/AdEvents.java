// Stand-in for the IAB Open Measurement SDK: the loaded and impression events of a session.
package com.iab.omid.library.audiomob.adsession;

import com.iab.omid.library.audiomob.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession adSession;
    private boolean loaded = false;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) throw new IllegalArgumentException("AdSession is null");
        if (adSession.isStarted()) throw new IllegalStateException("AdEvents must be created before the session starts");
        return new AdEvents(adSession);
    }

    public void loaded(VastProperties vastProperties) {
        if (vastProperties == null) throw new IllegalArgumentException("VastProperties is null");
        checkSession();
        if (loaded) throw new IllegalStateException("Loaded event can only be sent once");
        loaded = true;
    }

    public void impressionOccurred() {
        checkSession();
    }

    private void checkSession() {
        if (!adSession.isStarted()) throw new IllegalStateException("AdSession is not started");
        if (adSession.isFinished()) throw new IllegalStateException("AdSession is finished");
    }
}
