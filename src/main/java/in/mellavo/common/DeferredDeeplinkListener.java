package in.mellavo.common;

import android.net.Uri;

import com.adjust.sdk.OnDeferredDeeplinkResponseListener;

/**
 * Told by Adjust of the deep link an install came with (a deferred deep link). It lets Adjust open
 * it, so it reaches MainActivity as a deep link.
 */
public class DeferredDeeplinkListener implements OnDeferredDeeplinkResponseListener {

    public final GameApplication application;

    public DeferredDeeplinkListener(GameApplication application) {
        this.application = application;
    }

    @Override
    public boolean launchReceivedDeeplink(Uri deeplink) {
        return true;
    }
}
