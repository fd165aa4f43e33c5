// Stand-in helper for the BidMachine ad objects: the load outcome of a request. An ad fills at the
// request's floor once the SDK is initialized; without SDK or request it fails with no fill.
package io.bidmachine;

import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

final class StandInAuction {
    static final int NO_FILL = 103;
    static final int NOT_READY = 101;

    private StandInAuction() {
    }

    /** The auction result for the request, or null when it does not fill. */
    static AuctionResult run(AdRequest request) {
        if (!BidMachine.isInitialized() || request == null) {
            return null;
        }
        return new AuctionResult(request.getPrice(), null);
    }

    static BMError noFill() {
        return new BMError(NO_FILL, "No fill");
    }

    static BMError notReady() {
        return new BMError(NOT_READY, "Ad is not loaded");
    }
}
