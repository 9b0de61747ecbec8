/*
 * Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding: gives
 * a plugin the Activity the engine is attached to.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
