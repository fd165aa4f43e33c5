// Stand-in for the IAB Open Measurement SDK: playback events of a session. It checks the session
// state as the SDK does and records nothing else.
package com.iab.omid.library.audiomob.adsession.media;

import com.iab.omid.library.audiomob.adsession.AdSession;

public final class MediaEvents {
    private final AdSession adSession;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        if (adSession == null) throw new IllegalArgumentException("AdSession is null");
        if (adSession.isStarted()) throw new IllegalStateException("MediaEvents must be created before the session starts");
        return new MediaEvents(adSession);
    }

    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0) throw new IllegalArgumentException("Invalid Media duration");
        if (mediaPlayerVolume < 0 || mediaPlayerVolume > 1) throw new IllegalArgumentException("Invalid Media volume");
        checkSession();
    }

    public void firstQuartile() {
        checkSession();
    }

    public void midpoint() {
        checkSession();
    }

    public void thirdQuartile() {
        checkSession();
    }

    public void complete() {
        checkSession();
    }

    public void pause() {
        checkSession();
    }

    public void resume() {
        checkSession();
    }

    public void skipped() {
        checkSession();
    }

    public void adUserInteraction(InteractionType interactionType) {
        if (interactionType == null) throw new IllegalArgumentException("InteractionType is null");
        checkSession();
    }

    private void checkSession() {
        if (!adSession.isStarted()) throw new IllegalStateException("AdSession is not started");
        if (adSession.isFinished()) throw new IllegalStateException("AdSession is finished");
    }
}
