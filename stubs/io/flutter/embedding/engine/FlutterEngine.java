// Stand-in for Flutter's engine: no Dart VM or renderer, only the messenger (DartExecutor) and the
// plugin registry that the app's code and the runner use.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        // Dart's files directory (app_flutter), which Flutter makes at its start.
        context.getDir("flutter", Context.MODE_PRIVATE);
        plugins = new PluginRegistry(context.getApplicationContext(), dartExecutor);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public void destroy() {
        plugins.removeAll();
    }
}
