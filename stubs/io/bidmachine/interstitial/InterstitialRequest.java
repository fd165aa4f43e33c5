// Stand-in for the BidMachine interstitial ad request and its builder.
package io.bidmachine.interstitial;

import io.bidmachine.AdRequest;
import io.bidmachine.PriceFloorParams;

public class InterstitialRequest extends AdRequest {
    InterstitialRequest(PriceFloorParams priceFloorParams) {
        super(priceFloorParams);
    }

    public static class Builder extends AdRequest.Builder<Builder, InterstitialRequest> {
        @Override
        public InterstitialRequest build() {
            return new InterstitialRequest(priceFloorParams);
        }
    }
}
