package com.iflytek.edu.example;

import android.app.Activity;

import com.iflytek.edu.apm.apm_sdk_flutter.ApmSdkFlutterPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/**
 * Does the Flutter engine's part for the plugin: attaches it to an engine binding (the messenger of
 * the engine stand-in) and to an Activity, and plays the Dart app on the other end of the channel.
 */
public class ChannelHost {

    public static final String CHANNEL = "com.iflytek.edu.apm.apm_sdk_flutter";

    private final DartExecutor executor = new DartExecutor();
    private final MethodChannel dart = new MethodChannel(executor.getDartMessenger(), CHANNEL);
    private final ApmSdkFlutterPlugin plugin = new ApmSdkFlutterPlugin();
    /** Methods the plugin invoked on the Dart side, e.g. onAppCrash. */
    public final List<String> dartCalls = new CopyOnWriteArrayList<>();

    public ChannelHost() {
        dart.setMethodCallHandler((call, result) -> {
            dartCalls.add(call.method);
            result.success(null);
        });
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), executor));
    }

    /** Attaches a started Activity, as the engine does when the app's activity comes up. */
    public ChannelHost attachActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToActivity(() -> activity);
        return this;
    }

    /**
     * Sends one call as the Dart app does and returns the reply: the plugin's JSON text,
     * "notImplemented", "error: ..." or null when the plugin did not answer.
     */
    public String call(String method, Map<String, Object> arguments) {
        String[] reply = {null};
        dart.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = String.valueOf(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error: " + errorCode + " " + errorMessage;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply[0];
    }

    public void detach() {
        plugin.onDetachedFromActivity();
        plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), executor));
    }
}
