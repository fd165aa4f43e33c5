// Stand-in for the IAB Open Measurement SDK: the media's skip and autoplay properties.
package com.iab.omid.library.audiomob.adsession.media;

public final class VastProperties {
    private final boolean skippable;
    private final float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean skippable, float skipOffset, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean isAutoPlay, Position position) {
        if (position == null) throw new IllegalArgumentException("Position is null");
        return new VastProperties(true, skipOffset, isAutoPlay, position);
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean isAutoPlay, Position position) {
        if (position == null) throw new IllegalArgumentException("Position is null");
        return new VastProperties(false, 0f, isAutoPlay, position);
    }
}
