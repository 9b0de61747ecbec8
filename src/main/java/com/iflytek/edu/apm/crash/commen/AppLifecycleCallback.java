/*
 * Tracks whether the app has any activity between resume and pause, for crash code to query via
 * isFront. One shared instance, from getInstance, is registered on the Application through
 * register, and then counts resumes against pauses; register must be called before isFront
 * reflects anything.
 */
package com.iflytek.edu.apm.crash.commen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class AppLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppLifecycleCallback";

    /**
     * Starts false, so isFront reports background until the first resume arrives after register.
     */
    private boolean mIsFront;

    private int mResumedActivityCount = 0;

    private static AppLifecycleCallback instance;

    private AppLifecycleCallback () {}

    /**
     * Registration goes to the application context, so the activity or service passed in does not
     * own the callback.
     */
    public void register(Context context) {
        if (context != null) {
            Application app = (Application) context.getApplicationContext();
            app.registerActivityLifecycleCallbacks(this);
        }
    }

    public void unRegister(Context context) {
        if (context != null) {
            Application app = (Application) context.getApplicationContext();
            app.unregisterActivityLifecycleCallbacks(this);
        }
    }

    public boolean isFront() {
        return mIsFront;
    }

    /**
     * Synchronized lazy creation gives every caller the same counter and flag.
     */
    public static synchronized AppLifecycleCallback getInstance() {
        if (instance == null) {
            instance = new AppLifecycleCallback();
        }

        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        // Counts activities that are between resume and pause. Each pause below undoes one
        // increment.
        mResumedActivityCount++;
        mIsFront = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Example: two activities resumed gives a count of 2; pausing one leaves 1 and stays
        // front, while pausing the other reaches 0 and reports background.
        mResumedActivityCount--;

        if (mResumedActivityCount > 0) {
            mIsFront = true;
        } else {
            mIsFront = false;

            // A pause without a matching resume must not leave the count negative
            if (mResumedActivityCount < 0) {
                mResumedActivityCount = 0;
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
