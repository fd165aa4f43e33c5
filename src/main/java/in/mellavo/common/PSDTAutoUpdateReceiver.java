/*
 * Turns the four app-update broadcast actions into analytics counters, one per action, and ignores
 * every other action. Each counter names the stage that reported it, either job_scheduler or
 * job_executor, and the outcome, and the static helpers also write a debug log line.
 */
package in.mellavo.common;

import app.admon.GameBridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.facebook.Analytics;

public class PSDTAutoUpdateReceiver extends BroadcastReceiver {

	public static void appUpdateFailed() {
		Log.d("solitaireassociation", "Ignite App Update Failed");
		Analytics.trackCounterNative("ignite_auto_update","","","job_executor","fail","","","","");
	}

	public static void appUpdateJobCancelled() {
		Log.d("solitaireassociation", "Ignite App Update Job Cancelled");
		Analytics.trackCounterNative("ignite_auto_update","","","job_scheduler","cancelled","","","","");
	}

	public static void appUpdateJobScheduled() {
		Log.d("solitaireassociation", "Ignite App Update Job Scheduled");
		Analytics.trackCounterNative("ignite_auto_update","","","job_scheduler","scheduled","","","","");
	}

	public static void appUpdateSuccess() {
		Log.d("solitaireassociation", "Ignite App Update Success");
		Analytics.trackCounterNative("ignite_auto_update","","","job_executor","success","","","","");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action would throw NullPointerException when the switch compares strings.
		String intentAction = intent.getAction();
		switch (intentAction) {
			case "com.digitalturbine.ignite.ACTION_APP_UPDATE_JOB_SCHEDULED":
				appUpdateJobScheduled();
				break;
			case "com.digitalturbine.ignite.ACTION_APP_UPDATE_JOB_CANCELLED":
				appUpdateJobCancelled();
				break;
			case "com.digitalturbine.ignite.ACTION_APP_UPDATE_FAILED":
				appUpdateFailed();
				break;
			case "com.digitalturbine.ignite.ACTION_APP_UPDATE_SUCCESS":
				// On success the local update notification is set up first, and the counter is
				// tracked after it.
				GameBridge.setupLocalBuildUpdateNotification(context);
				appUpdateSuccess();
				break;
            default:
                break;
        }
	}
}
