// Stand-in for the Amazon APS slot size: banner sizes, interstitial and video slots.
package com.amazon.device.ads;

public class DTBAdSize {
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.slotUUID = slotUUID;
    }

    public String getSlotUUID() {
        return slotUUID;
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(0, 0, slotUUID);
        }
    }

    public static class DTBVideo extends DTBAdSize {
        public DTBVideo(int width, int height, String slotUUID) {
            super(width, height, slotUUID);
        }
    }
}
