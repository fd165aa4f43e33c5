// Stand-in for one Google Mobile Ads mediation configuration handed to an adapter's initialize.
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
