// Stand-in for MobileFuse's targeting data (com.mobilefuse.sdk.MobileFuseTargetingData).
package com.mobilefuse.sdk;

import java.util.HashMap;
import java.util.Map;

public final class MobileFuseTargetingData {
    private static final Map<String, String> extendedUserIds = new HashMap<>();

    private MobileFuseTargetingData() {}

    /** Keeps the id of the given id namespace (e.g. "uidapi.com") for the next ad requests; null removes it. */
    public static synchronized void setExtendedUserId(String source, String id) {
        if (id == null) {
            extendedUserIds.remove(source);
        } else {
            extendedUserIds.put(source, id);
        }
    }
}
