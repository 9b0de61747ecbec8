/*
 * Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityAware: the engine
 * tells a plugin when an Activity is attached to or detached from it.
 */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
