/*
 * Application class for the app; it keeps every behaviour of FlutterApplication unchanged.
 */
package app.admon;

import io.flutter.app.FlutterApplication;

public class GameApplication extends FlutterApplication {}
