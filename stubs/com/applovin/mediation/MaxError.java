// Stand-in for the AppLovin MAX error handed to the load and display failure callbacks.
package com.applovin.mediation;

public interface MaxError {
    String getMessage();

    /** The waterfall that was tried, null when the load never reached one. */
    MaxAdWaterfallInfo getWaterfall();
}
