// Stand-in for the Mintegral SDK banner view: a load from a bid token it handed out fills once the
// SDK is initialized, else fails; the impression follows once the loaded banner is attached to a
// window. Callbacks arrive on the main looper.
package com.mbridge.msdk.out;

import android.content.Context;
import android.widget.FrameLayout;

public class MBBannerView extends FrameLayout {
    private BannerAdListener listener;
    private MBridgeIds ids = new MBridgeIds("", "");
    private boolean loaded = false;
    private boolean impressionSent = false;
    private boolean released = false;

    public MBBannerView(Context context) {
        super(context);
    }

    public void init(BannerSize size, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setRefreshTime(int seconds) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(final String token) {
        final boolean good = MBridgeSDK.isInitialized() && StandInBids.redeem(token);
        StandInBids.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (released || listener == null) {
                    return;
                }
                if (!good) {
                    listener.onLoadFailed(ids, "no fill");
                    return;
                }
                loaded = true;
                listener.onLoadSuccessed(ids);
                sendImpressionIfShown();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sendImpressionIfShown();
    }

    private void sendImpressionIfShown() {
        if (!loaded || impressionSent || released || listener == null || !isAttachedToWindow()) {
            return;
        }
        impressionSent = true;
        listener.onLogImpression(ids);
    }

    public void release() {
        released = true;
        listener = null;
    }
}
