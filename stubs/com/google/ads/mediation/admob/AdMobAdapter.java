// Stand-in for the Google Mobile Ads AdMob adapter class, the key under which network extras are passed.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
