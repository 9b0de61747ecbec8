/*
 * Tracks whether any activity of the app is in the foreground by counting resumes minus pauses
 * across all activities once it is registered on the Application. Only the resume and pause
 * callbacks change state; the others are empty.
 */
package com.iflytek.edu.log.deviceinfo_collector.pack.content;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * App生命周期监听类
 */
public class AppLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppLifecycleCallback";
    /**
     * Created lazily in the synchronized getInstance, and the constructor is private, so callers
     * share one counter.
     */
    private static AppLifecycleCallback instance;
    private int mActivityStartCount = 0;
    private boolean mIsFront;

    private AppLifecycleCallback() {
    }

    public void register(Context context) {
        // A null context is ignored. Otherwise the application context is cast to Application,
        // because only Application exposes the callback registration.
        if (context != null) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        }
    }

    public void unRegister(Context context) {
        if (context != null) {
            ((Application) context.getApplicationContext())
                .unregisterActivityLifecycleCallbacks(this);
        }
    }

    public static synchronized AppLifecycleCallback getInstance() {
        if (instance == null) {
            instance = new AppLifecycleCallback();
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++this.mActivityStartCount;
        this.mIsFront = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The count never goes below zero, so a pause with no recorded resume cannot leave the
        // next resume at zero. When one activity pauses before the next resumes, the count briefly
        // reaches zero and isFront reports false in between.
        --this.mActivityStartCount;
        if (this.mActivityStartCount > 0) {
            this.mIsFront = true;
        } else {
            this.mIsFront = false;
            if (this.mActivityStartCount < 0) {
                this.mActivityStartCount = 0;
            }
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public boolean isFront() {
        return this.mIsFront;
    }
}
