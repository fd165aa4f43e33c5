// Stand-in for the AppLovin MAX waterfall description.
package com.applovin.mediation;

public interface MaxAdWaterfallInfo {
    String getName();
}
