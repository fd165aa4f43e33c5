// Stand-in for the Flutter engine's messenger (the host is not here). It carries method calls
// themselves rather than encoded bytes: from Dart to the handler a channel set, and from the
// platform to whatever plays the Dart side (the runner or a test).
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Platform to Dart: delivers a call on a channel; the reply, if any, comes back to reply. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** Sets (or with null clears) the platform handler that receives Dart's calls on a channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
