// Stand-in for the activity MAX shows its full-screen ads in: a plain dark screen that tells the ad
// when it first comes to the front (the ad is displayed then) and stays until the ad ends, or tells
// the ad it ended when it is closed first.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

public class StandInAdActivity extends Activity {
    private StandInFullscreenAd ad;
    private boolean shown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(Color.DKGRAY);
        setContentView(screen);
        ad = StandInFullscreenAd.attach(this);
        if (ad == null) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ad != null && !shown) {
            shown = true;
            ad.displayed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ad != null) {
            ad.onActivityEnded(this);
        }
    }
}
