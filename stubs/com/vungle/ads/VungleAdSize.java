// Stand-in for the Vungle SDK banner sizes.
package com.vungle.ads;

public class VungleAdSize {
    public static final VungleAdSize BANNER = new VungleAdSize();
    public static final VungleAdSize BANNER_LEADERBOARD = new VungleAdSize();

    private VungleAdSize() {
    }
}
