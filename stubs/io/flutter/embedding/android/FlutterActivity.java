// Stand-in for Flutter's FlutterActivity: it creates the stand-in engine, lets the subclass
// configure it (by default the generated registrant adds the app's plugins) and attaches the
// engine's plugins to this activity. Nothing is rendered.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** As Flutter does, back goes to Dart's navigator (popRoute) instead of finishing the activity. */
    @Override
    public void onBackPressed() {
        flutterEngine.getDartExecutor().send("flutter/navigation", new MethodCall("popRoute", null), null);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.destroy();
        super.onDestroy();
    }
}
