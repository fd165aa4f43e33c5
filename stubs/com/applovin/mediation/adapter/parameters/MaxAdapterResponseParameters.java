// Stand-in for the AppLovin MAX custom-adapter API: the parameters of a load or show request, with the custom network's placement id set for the ad unit.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterResponseParameters extends MaxAdapterParameters {
    String getThirdPartyAdPlacementId();
}
