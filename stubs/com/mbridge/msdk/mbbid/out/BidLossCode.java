// Stand-in for the Mintegral SDK bid loss reasons.
package com.mbridge.msdk.mbbid.out;

public class BidLossCode {
    private BidLossCode() {
    }

    public static BidLossCode bidPriceNotHighest() {
        return new BidLossCode();
    }
}
