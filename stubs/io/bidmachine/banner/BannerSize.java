// Stand-in for the BidMachine banner sizes.
package io.bidmachine.banner;

public enum BannerSize {
    Size_320x50,
    Size_728x90
}
