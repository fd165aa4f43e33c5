// Stand-in for the IAB Open Measurement SDK: why a view may cover the ad.
package com.iab.omid.library.audiomob.adsession;

public enum FriendlyObstructionPurpose { OTHER }
