// Stand-in for the BidMachine banner ad request and its builder.
package io.bidmachine.banner;

import io.bidmachine.AdRequest;
import io.bidmachine.PriceFloorParams;

public class BannerRequest extends AdRequest {
    BannerRequest(PriceFloorParams priceFloorParams) {
        super(priceFloorParams);
    }

    public static class Builder extends AdRequest.Builder<Builder, BannerRequest> {
        public Builder setSize(BannerSize size) {
            return this;
        }

        @Override
        public BannerRequest build() {
            return new BannerRequest(priceFloorParams);
        }
    }
}
