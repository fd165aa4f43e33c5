// Stand-in for the BidMachine banner sizes.
package io.bidmachine.banner;

public enum BannerSize {
    Size_320x50(320, 50),
    Size_300x250(300, 250),
    Size_728x90(728, 90);

    private final int width;
    private final int height;

    BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
