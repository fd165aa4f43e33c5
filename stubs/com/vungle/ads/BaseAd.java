// Stand-in for a Vungle SDK ad as its listeners receive it.
package com.vungle.ads;

public interface BaseAd {
    /** Null until an ad loaded. */
    String getCreativeId();
}
