// Stand-in for the IAB Open Measurement SDK: user interactions with the ad.
package com.iab.omid.library.audiomob.adsession.media;

public enum InteractionType { CLICK }
