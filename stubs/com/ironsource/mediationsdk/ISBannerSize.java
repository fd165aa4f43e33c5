// Stand-in for the ironSource (LevelPlay) SDK banner sizes.
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize();
    public static final ISBannerSize LARGE = new ISBannerSize();

    private ISBannerSize() {
    }
}
