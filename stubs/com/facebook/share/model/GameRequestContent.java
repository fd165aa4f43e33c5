// Stand-in for the content of a Facebook game request.
package com.facebook.share.model;

public final class GameRequestContent {
    private GameRequestContent() {
    }

    public static final class Builder {
        public Builder setMessage(String message) {
            return this;
        }

        public Builder setTo(String to) {
            return this;
        }

        public Builder setTitle(String title) {
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent();
        }
    }
}
