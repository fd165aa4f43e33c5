// Stand-in for the AppLovin MAX custom-adapter API: the parameters of a custom adapter's initialization.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterInitializationParameters extends MaxAdapterParameters {
}
