// Stand-in for the IAB Open Measurement SDK: the media's skip and autoplay properties.
package com.iab.omid.library.audiomob.adsession.media;

public final class VastProperties {
    private VastProperties() {
    }

    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean isAutoPlay, Position position) {
        if (position == null) throw new IllegalArgumentException("Position is null");
        return new VastProperties();
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean isAutoPlay, Position position) {
        if (position == null) throw new IllegalArgumentException("Position is null");
        return new VastProperties();
    }
}
