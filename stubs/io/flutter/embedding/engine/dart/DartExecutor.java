// Stand-in for the engine's DartExecutor: the messenger between the platform's channel handlers
// and the Dart side. No Dart runs here; the runner or a test plays the Dart side through
// setDartSide and dispatchFromDart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {

    /** Whatever plays Dart: receives the calls the platform makes on a channel. */
    public interface DartSide {
        void onPlatformCall(String channel, MethodCall call, MethodChannel.Result reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide;
    /** Calls to Dart made before a Dart side is there: as Flutter's channel buffers, they wait for it. */
    private final List<Object[]> waiting = new ArrayList<>();

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
        List<Object[]> calls = new ArrayList<>(waiting);
        waiting.clear();
        for (Object[] call : calls) {
            send((String) call[0], (MethodCall) call[1], (MethodChannel.Result) call[2]);
        }
    }

    /** Dart to platform: as Flutter does, a channel with no handler answers notImplemented. */
    public void dispatchFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        if (dartSide != null) {
            dartSide.onPlatformCall(channel, call, reply);
        } else {
            waiting.add(new Object[] {channel, call, reply});
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
