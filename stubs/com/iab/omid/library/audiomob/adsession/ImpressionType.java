// Stand-in for the IAB Open Measurement SDK: impression types.
package com.iab.omid.library.audiomob.adsession;

public enum ImpressionType { AUDIBLE }
