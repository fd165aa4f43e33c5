// Stand-in for the IAB Open Measurement SDK: who sends the events.
package com.iab.omid.library.audiomob.adsession;

public enum Owner { NATIVE }
