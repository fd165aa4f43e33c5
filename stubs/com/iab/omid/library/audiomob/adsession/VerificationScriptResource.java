// Stand-in for the IAB Open Measurement SDK: one verification script.
package com.iab.omid.library.audiomob.adsession;

import java.net.URL;

public final class VerificationScriptResource {
    private VerificationScriptResource() {
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(
            String vendorKey, URL resourceUrl, String parameters) {
        if (vendorKey == null || vendorKey.isEmpty()) throw new IllegalArgumentException("VendorKey is null or empty");
        if (resourceUrl == null) throw new IllegalArgumentException("ResourceURL is null");
        if (parameters == null || parameters.isEmpty()) throw new IllegalArgumentException("VerificationParameters is null or empty");
        return new VerificationScriptResource();
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
        if (resourceUrl == null) throw new IllegalArgumentException("ResourceURL is null");
        return new VerificationScriptResource();
    }
}
