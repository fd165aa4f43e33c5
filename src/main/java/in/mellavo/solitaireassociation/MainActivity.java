package in.mellavo.solitaireassociation;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;

import app.admon.GameBridge;
import app.facebook.Analytics;
import app.facebook.IgniteWrapper;
import app.facebook.InstallReferrerHandler;
import app.facebook.NativeBridge;
import app.facebook.NotifPermissionHelper;

/**
 * The game's one activity: Flutter runs the game in it, and it hands each step of its life to the
 * host glue. On create it starts the glue (NativeBridge.init, then GameBridge.setActivity), starts
 * the DT Ignite service, reads the install referrer and handles the intent it was opened with (a
 * notification tap, a shortcut, a deep link); later intents, results and the permission answer go
 * the same way. When it goes to the background, the queued counters go out.
 */
public class MainActivity extends FlutterActivity {
    /** When the activity went to the background (seconds, NativeBridge's clock); 0 when it has not. */
    public static long backGroundTime = 0L;

    public static long getBackGroundTime() {
        return backGroundTime;
    }

    public static void setBackGroundTime(long time) {
        backGroundTime = time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeBridge.init(this, getFlutterEngine());
        GameBridge.setActivity(this);
        NativeBridge.onCreate(savedInstanceState);
        IgniteWrapper.onCreate(this);
        new InstallReferrerHandler().startConnection(this);
        handleLaunchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    /** A deep link goes to Adjust; notification and shortcut extras go to GameBridge. */
    private void handleLaunchIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getData() != null) {
            NativeBridge.handleNewIntent(intent);
        }
        GameBridge.handleIntent(intent, getFlutterEngine());
    }

    @Override
    protected void onStart() {
        super.onStart();
        NativeBridge.onStart();
        IgniteWrapper.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        NativeBridge.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeBridge.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NativeBridge.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        NativeBridge.onStop();
        IgniteWrapper.onStop(this);
        Analytics.flush();
    }

    @Override
    protected void onDestroy() {
        NativeBridge.onDestroy();
        IgniteWrapper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        NativeBridge.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NativeBridge.onActivityResult(requestCode, resultCode, data);
    }

    /** The answer to NotifPermissionHelper's request (code 3225) goes back to Dart. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3225) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            NotifPermissionHelper.callBackOnRequestPermissionResult(granted);
        }
    }
}
