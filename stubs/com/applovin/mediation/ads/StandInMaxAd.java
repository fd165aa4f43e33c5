// Stand-in for the AppLovin MAX ad description: what a stand-in ad object reports to its listeners.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.sdk.AppLovinSdkUtils;

public class StandInMaxAd implements MaxAd {
    static final MaxAdWaterfallInfo WATERFALL = new MaxAdWaterfallInfo() {
        @Override
        public String getName() {
            return "Default Waterfall";
        }
    };

    private final MaxAdFormat format;
    private final String adUnitId;
    private final double revenue;
    private String placement;

    StandInMaxAd(MaxAdFormat format, String adUnitId, double revenue, String placement) {
        this.format = format;
        this.adUnitId = adUnitId;
        this.revenue = revenue;
        this.placement = placement;
    }

    void setPlacement(String placement) {
        this.placement = placement;
    }

    @Override
    public MaxAdFormat getFormat() {
        return format;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getNetworkName() {
        return "AppLovin";
    }

    @Override
    public String getNetworkPlacement() {
        return adUnitId;
    }

    @Override
    public String getPlacement() {
        return placement;
    }

    @Override
    public MaxAdWaterfallInfo getWaterfall() {
        return WATERFALL;
    }

    @Override
    public double getRevenue() {
        return revenue;
    }

    @Override
    public String getCreativeId() {
        return null;
    }

    @Override
    public String getAdReviewCreativeId() {
        return null;
    }

    @Override
    public AppLovinSdkUtils.Size getSize() {
        return format.getSize();
    }

    @Override
    public String getAdValue(String key) {
        return null;
    }

    /**
     * Revenue of one impression from the floor CPM the code set on the ad object (its "jC7Fp"
     * extra parameter, the second of the two price parameters); 0 when no positive floor was set.
     */
    static double revenueFromFloor(String floor) {
        if (floor == null) {
            return 0.0;
        }
        try {
            double cpm = Double.parseDouble(floor);
            return cpm > 0 ? cpm / 1000.0 : 0.0;
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    static MaxError error(final int code, final String message, final boolean withWaterfall) {
        return new MaxError() {
            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public MaxAdWaterfallInfo getWaterfall() {
                return withWaterfall ? WATERFALL : null;
            }

            @Override
            public String toString() {
                return "MaxError{code=" + code + ", message=" + message + "}";
            }
        };
    }

    static MaxReward reward() {
        return new MaxReward() {
            @Override
            public String getLabel() {
                return DEFAULT_LABEL;
            }

            @Override
            public int getAmount() {
                return DEFAULT_AMOUNT;
            }
        };
    }
}
