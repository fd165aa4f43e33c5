// Stand-in for a video in a Facebook share.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareVideo extends ShareMedia {
    private ShareVideo() {
    }

    public static final class Builder {
        public Builder setLocalUrl(Uri localUrl) {
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo();
        }
    }
}
