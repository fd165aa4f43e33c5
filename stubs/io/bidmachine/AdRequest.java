// Stand-in for the common part of a BidMachine ad request: floors and the mediation win/loss
// notices the app sends after its own auction.
package io.bidmachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AdRequest {
    /** Every notice sent to BidMachine, in order: "win", or "loss:<winner network>:<winner price>". */
    public static final List<String> SENT_NOTICES = Collections.synchronizedList(new ArrayList<String>());

    private final PriceFloorParams priceFloorParams;

    protected AdRequest(PriceFloorParams priceFloorParams) {
        this.priceFloorParams = priceFloorParams;
    }

    public PriceFloorParams getPriceFloorParams() {
        return priceFloorParams;
    }

    /** The CPM an ad of this request is priced at: the highest floor passed in (0.0 with none). */
    double getPrice() {
        return priceFloorParams == null ? 0.0 : priceFloorParams.getHighestFloor();
    }

    public void notifyMediationWin() {
        SENT_NOTICES.add("win");
    }

    public void notifyMediationLoss(String winnerNetwork, double winnerPrice) {
        SENT_NOTICES.add("loss:" + winnerNetwork + ":" + winnerPrice);
    }

    public abstract static class Builder<SelfT extends Builder<SelfT, RequestT>, RequestT extends AdRequest> {
        protected PriceFloorParams priceFloorParams;

        @SuppressWarnings("unchecked")
        public SelfT setPriceFloorParams(PriceFloorParams params) {
            priceFloorParams = params;
            return (SelfT) this;
        }

        @SuppressWarnings("unchecked")
        public SelfT setCustomParams(CustomParams params) {
            return (SelfT) this;
        }

        public abstract RequestT build();
    }
}
