// Stand-in for the IAB Open Measurement SDK: where the media plays.
package com.iab.omid.library.audiomob.adsession.media;

public enum Position { STANDALONE }
