/*
 * Starts the app's process-wide services: it installs MultiDex while the base context is attached,
 * then configures and starts the Adjust SDK and registers an activity tracker from onCreate. The
 * SDK config wires three listeners, for deferred deep links, session successes and attribution
 * changes, and all of them must be set before Adjust.initSdk reads the config. ActivityTracker
 * keeps NativeBridge's current activity up to date and records any foreground activity that is not
 * the game's own, so ad screens can be found later.
 */
package in.mellavo.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import app.admon2.ActivityHolder;
import app.facebook.Analytics;
import app.facebook.NativeBridge;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustSessionSuccess;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.Arrays;

public class GameApplication extends app.admon.GameApplication {
	
	/**
	 * Each field is joined to "" so that a null message, adid or timestamp is sent as the text
	 * "null" instead of throwing; the SDK's timestamp is sent next to NativeBridge's clock so the
	 * two can be compared.
	 */
	public static void trackSessionSuccess(AdjustSessionSuccess success) {
		Analytics.trackCounter("pii_debug_adjust", "session_success",
				"" + success.message, "" + success.adid,
				"" + success.timestamp,
				"" + NativeBridge.getCurrentTimestamp(),
				"", "0", ""); 
	}

    private void onCreateSetup() {
        // The base class onCreate runs here, so it comes after the DexBridge hook in onCreate, not
        // before it.
        super.onCreate();
		AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);
		config.setFbAppId(getResources().getString(R.string.fb_app_id));

		// SDK Endpoint configuration
		config.setUrlStrategy(
            Arrays.asList("adjust.net.in","adjust.com"),
            true,
            false
        );

		config.setOnDeferredDeeplinkResponseListener(new DeferredDeeplinkListener(this));
		config.setOnSessionTrackingSucceededListener( success -> trackSessionSuccess(success) );
		config.setOnAttributionChangedListener(new AttributionListener(this));
		config.enablePreinstallTracking();
		Adjust.initSdk(config);
		registerActivityLifecycleCallbacks(new ActivityTracker());
    }

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs right after super so that classes in the secondary dex files can be loaded before
		// onCreate.
		MultiDex.install(this);
	}

    @Override
    public void onCreate() {
		Logger.d("SafeDK|SafeDK: App> Lin/mellavo/common/GameApplication;->onCreate()V");
		DexBridge.appClassOnCreateBefore(this);
        // All SDK setup, including super.onCreate, happens inside onCreateSetup, after the hook
        // above.
        onCreateSetup();
    }

	public static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			NativeBridge.setCurrentActivity(activity);
			// An activity other than the game's own comes to the front when the game is left for a
			// full-screen ad; force close puts its X button over it.
			Class<?> gameActivity = ActivityHolder.Companion.getInstance().getActivityClass();
			// A null activity class means the game activity is not known yet, so nothing is
			// recorded; a resumed game activity also leaves the last ad activity unchanged.
			if (gameActivity != null && gameActivity != activity.getClass()) {
				ActivityHolder.Companion.setLastAdActivity(activity);
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Drops the destroyed activity from NativeBridge so it does not keep a reference to
			// it.
			NativeBridge.removeActivity(activity);
		}
	}
}
