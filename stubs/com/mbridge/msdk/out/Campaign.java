// Stand-in for the Mintegral SDK native campaign: the assets of one native ad.
package com.mbridge.msdk.out;

import android.graphics.drawable.Drawable;

public class Campaign {
    private final String appName;
    private final String appDesc;
    private final String adCall;
    private final double rating;
    private final String iconUrl;
    private final String imageUrl;
    private final int videoLength;

    public Campaign(String appName, String appDesc, String adCall, double rating, String iconUrl, String imageUrl, int videoLength) {
        this.appName = appName;
        this.appDesc = appDesc;
        this.adCall = adCall;
        this.rating = rating;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.videoLength = videoLength;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getAdCall() {
        return adCall;
    }

    public double getRating() {
        return rating;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Drawable getIconDrawable() {
        return null;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Drawable getBigDrawable() {
        return null;
    }

    public int getVideoLength() {
        return videoLength;
    }
}
