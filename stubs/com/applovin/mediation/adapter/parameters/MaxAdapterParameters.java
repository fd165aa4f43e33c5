// Stand-in for the AppLovin MAX custom-adapter API: the parameters MAX hands a custom adapter.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterParameters {
    String getAdUnitId();
}
