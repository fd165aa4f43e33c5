// Stand-in for the BidMachine banner listener.
package io.bidmachine.banner;

import io.bidmachine.AdListener;

public interface BannerListener extends AdListener<BannerView> {
}
