// Stand-in for the BidMachine banner view (see StandInBannerView): it fills at the request's floor
// once BidMachine is initialized; without SDK or request it fails with no fill.
package io.bidmachine.banner;

import android.content.Context;

import io.bidmachine.BidMachine;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;
import standin.StandInBannerView;

public class BannerView extends StandInBannerView<BannerListener> {
    private BannerRequest request;
    private AuctionResult auctionResult;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView setListener(BannerListener listener) {
        bannerListener = listener;
        return this;
    }

    public BannerView load(BannerRequest request) {
        this.request = request;
        startLoad();
        return this;
    }

    public AuctionResult getAuctionResult() {
        return auctionResult;
    }

    @Override
    protected boolean canFill() {
        return BidMachine.isInitialized() && request != null;
    }

    @Override
    protected void notifyLoadFailed(BannerListener listener) {
        listener.onAdLoadFailed(this, new BMError(103, "No fill"));
    }

    @Override
    protected void notifyLoaded(BannerListener listener) {
        auctionResult = new AuctionResult(request.getPriceFloorParams() == null
                ? 0.0 : request.getPriceFloorParams().getHighestFloor(), null);
        listener.onAdLoaded(this);
    }

    @Override
    protected void notifyImpression(BannerListener listener) {
        listener.onAdImpression(this);
    }

    @Override
    public void destroy() {
        super.destroy();
        auctionResult = null;
    }
}
