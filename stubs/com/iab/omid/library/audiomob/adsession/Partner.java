// Stand-in for the IAB Open Measurement SDK: the integration partner's name and version.
package com.iab.omid.library.audiomob.adsession;

public final class Partner {
    private Partner() {
    }

    public static Partner createPartner(String name, String version) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Name is null or empty");
        if (version == null || version.isEmpty()) throw new IllegalArgumentException("Version is null or empty");
        return new Partner();
    }
}
