/*
 * Receives attribution changes from the Adjust SDK and passes each AdjustAttribution unchanged to
 * NativeBridge.onAttributionChangedCallback; GameApplication registers it on the SDK config before
 * the SDK starts.
 */
package in.mellavo.common;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;

import app.facebook.NativeBridge;

public class AttributionListener implements OnAttributionChangedListener {

    public final GameApplication application;

    public AttributionListener(GameApplication application) {
        this.application = application;
    }

    @Override
    public void onAttributionChanged(AdjustAttribution attribution) {
        NativeBridge.onAttributionChangedCallback(attribution);
    }
}
