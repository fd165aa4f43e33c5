// Stand-in for the IAB Open Measurement SDK: what is measured and who reports it.
package com.iab.omid.library.audiomob.adsession;

public final class AdSessionConfiguration {
    private AdSessionConfiguration() {
    }

    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType,
                                                                      ImpressionType impressionType,
                                                                      Owner impressionOwner,
                                                                      Owner mediaEventsOwner,
                                                                      boolean isolateVerificationScripts) {
        if (creativeType == null) throw new IllegalArgumentException("CreativeType is null");
        if (impressionType == null) throw new IllegalArgumentException("ImpressionType is null");
        if (impressionOwner == null) throw new IllegalArgumentException("Impression owner is null");
        return new AdSessionConfiguration();
    }
}
