// Stand-in for Facebook's media share content (photos and videos).
package com.facebook.share.model;

public final class ShareMediaContent extends ShareContent {
    private ShareMediaContent() {
    }

    public static final class Builder {
        public Builder addMedium(ShareMedia medium) {
            return this;
        }

        public ShareMediaContent build() {
            return new ShareMediaContent();
        }
    }
}
