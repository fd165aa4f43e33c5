// Stand-in for the IAB Open Measurement SDK: creative types.
package com.iab.omid.library.audiomob.adsession;

public enum CreativeType { AUDIO }
