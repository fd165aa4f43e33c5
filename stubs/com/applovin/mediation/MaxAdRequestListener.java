// Stand-in for the AppLovin MAX listener MaxAdRequestListener.
package com.applovin.mediation;

public interface MaxAdRequestListener {
    void onAdRequestStarted(String adUnitId);
}
