// Stand-in for Flutter's FlutterApplication: an Application with nothing of Flutter's own to start.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
