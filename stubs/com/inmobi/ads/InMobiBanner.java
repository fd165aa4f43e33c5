// Stand-in for InMobi's banner view. A load fills (at no reported bid) once the SDK is initialized,
// else fails with no fill; the impression follows once a loaded banner is attached to a window.
// Events arrive on the main looper.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;

public class InMobiBanner extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerAdEventListener listener;
    private AdMetaInfo loaded;
    private boolean impressionSent = false;
    private boolean destroyed = false;

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void setBannerSize(int widthDp, int heightDp) {
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (!InMobiSdk.isSDKInitialized()) {
                    listener.onAdLoadFailed(InMobiBanner.this, new InMobiAdRequestStatus("No fill"));
                    return;
                }
                loaded = new AdMetaInfo(0.0, null);
                impressionSent = false;
                listener.onAdLoadSucceeded(InMobiBanner.this, loaded);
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
        if (loaded == null || impressionSent || destroyed || listener == null || !isAttachedToWindow()) {
            return;
        }
        impressionSent = true;
        listener.onAdImpression(this);
    }

    public void destroy() {
        destroyed = true;
        loaded = null;
        listener = null;
    }
}
