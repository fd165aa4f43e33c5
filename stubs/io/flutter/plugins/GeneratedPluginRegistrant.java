// Stand-in for the registrant that Flutter's tool generates from the Dart side's plugin list: it
// registers the app's Flutter plugins on an engine.
package io.flutter.plugins;

import app.crux.bridge.CruxSdkFlutterPlugin;
import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new CruxSdkFlutterPlugin());
    }
}
