// Stand-in for the AppLovin MAX custom-adapter API: the base class MAX creates a custom adapter from, given the SDK instance.
package com.applovin.mediation.adapters;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {
    public MediationAdapterBase(AppLovinSdk sdk) {
    }
}
