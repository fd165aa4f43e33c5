// Stand-in for InMobi's privacy compliance flags.
package com.inmobi.compliance;

public class InMobiPrivacyCompliance {
    private static boolean doNotSell = false;

    public static void setDoNotSell(boolean value) {
        doNotSell = value;
    }

    public static boolean isDoNotSell() {
        return doNotSell;
    }
}
