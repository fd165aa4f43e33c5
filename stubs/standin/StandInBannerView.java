// Stand-in helper for the ad networks' banner view stand-ins (InMobi, Vungle, Verve HyBid, Mintegral,
// ironSource, Unity Ads, BidMachine): a plain FrameLayout whose load fills once the network's SDK
// is initialized, else fails, and whose impression follows once a loaded banner is attached to a
// window. Events arrive on the main looper; a destroyed banner sends none.
package standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public abstract class StandInBannerView<L> extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected L bannerListener;
    private boolean loaded = false;
    private boolean impressionSent = false;
    private boolean destroyed = false;

    protected StandInBannerView(Context context) {
        super(context);
    }

    /** Whether a load fills now (the network's SDK is initialized). */
    protected abstract boolean canFill();

    protected abstract void notifyLoadFailed(L listener);

    protected abstract void notifyLoaded(L listener);

    protected abstract void notifyImpression(L listener);

    protected void startLoad() {
        handler.post(() -> {
            L listener = bannerListener;
            if (destroyed || listener == null) {
                return;
            }
            if (!canFill()) {
                notifyLoadFailed(listener);
                return;
            }
            loaded = true;
            impressionSent = false;
            notifyLoaded(listener);
            sendImpressionIfShown();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sendImpressionIfShown();
    }

    private void sendImpressionIfShown() {
        if (!loaded || impressionSent || destroyed || bannerListener == null || !isAttachedToWindow()) {
            return;
        }
        impressionSent = true;
        notifyImpression(bannerListener);
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        bannerListener = null;
    }
}
