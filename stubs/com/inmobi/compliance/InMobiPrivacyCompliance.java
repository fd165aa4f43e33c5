// Stand-in for InMobi's privacy compliance flags.
package com.inmobi.compliance;

public class InMobiPrivacyCompliance {
    public static void setDoNotSell(boolean value) {
    }
}
