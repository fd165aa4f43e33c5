// Stand-in for the BidMachine rewarded ad request and its builder.
package io.bidmachine.rewarded;

import io.bidmachine.AdRequest;
import io.bidmachine.PriceFloorParams;

public class RewardedRequest extends AdRequest {
    RewardedRequest(PriceFloorParams priceFloorParams) {
        super(priceFloorParams);
    }

    public static class Builder extends AdRequest.Builder<Builder, RewardedRequest> {
        @Override
        public RewardedRequest build() {
            return new RewardedRequest(priceFloorParams);
        }
    }
}
