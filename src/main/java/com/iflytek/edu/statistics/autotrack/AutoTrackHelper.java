/*
 * Emits page-enter and page-exit log records for Activities. On resume or pause, the work is
 * handed to EDULogThreadManager under the name EDULOGSTAS, where the Activity's full class name is
 * packed into a JSONObject. The result is then posted back to the UI thread through the caller's
 * callback. The enter path registers the class name with EDULogViewIdHelper and the exit path
 * looks the id up again, so pages keyed by the same class name share that stored id.
 */
package com.iflytek.edu.statistics.autotrack;

import android.app.Activity;

import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;
import com.iflytek.edu.apm.base.thread.EDULogThreadManager;
import com.iflytek.edu.statistics.EDULogStasLogEnum;
import com.iflytek.edu.statistics.helper.EDULogViewIdHelper;
import com.iflytek.edu.statistics.pack.content.LogContentPackHelper;
import com.iflytek.edu.statistics.utils.EDULogBig;
import com.iflytek.edu.thread.EDUThreadManager;

import org.json.JSONObject;

public class AutoTrackHelper {
    private static final String TAG = "AutoTrackHelper";
    private static AutoTrackHelper instance = null;

    /**
     * Lazy singleton; synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized AutoTrackHelper getInstance() {
        if (instance == null) {
            instance = new AutoTrackHelper();
        }
        return instance;
    }

    /**
     * Logs the class name at once, then packs and delivers the record asynchronously; the caller
     * must keep contentPackHelper and dataCollectCallback usable until the UI-thread post runs.
     */
    public void onActivityResumed(final Activity activity,
                                  final LogContentPackHelper contentPackHelper,
                                  final IEDULogDataCollectCallback dataCollectCallback) {
        EDULogBig.d(TAG, "auto track onActivityResumed: " + activity.getClass().getName());
        EDULogThreadManager.getInstance().getCusThreadRun("EDULOGSTAS", () -> {
            //全路径作为key
            String clsPath = activity.getClass().getName();
            // putView stores the class path and its result is packed as the view id, so a later
            // pause of the same class can find it.
            final JSONObject object = contentPackHelper.packViewAutoEnter(clsPath,
                    EDULogViewIdHelper.getInstance().putView(clsPath));
            // The JSONObject is built off the UI thread but delivered on it, so the callback
            // always runs on the UI thread.
            EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataCollectCallback.onLogCallback(EDULogStasLogEnum.ACTIVITY_ENTER.logTypeForStore, object);
                }
            });
        });
    }

    public void onActivityPaused(final Activity activity,
                                 final LogContentPackHelper contentPackHelper,
                                 final IEDULogDataCollectCallback dataCollectCallback) {
        EDULogBig.d(TAG, "auto track onActivityPaused: " + activity.getClass().getName());
        EDULogThreadManager.getInstance().getCusThreadRun("EDULOGSTAS", () -> {
            //全路径作为key
            String clsPath = activity.getClass().getName();
            // getViewIdByPath reads the id stored by onActivityResumed for this class name, so the
            // exit record only carries a matching id if a resume for the same class was handled
            // first.
            final JSONObject object = contentPackHelper.packViewAutoExit(clsPath,
                    EDULogViewIdHelper.getInstance().getViewIdByPath(clsPath));
            EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataCollectCallback.onLogCallback(EDULogStasLogEnum.ACTIVITY_EXIT.logTypeForStore, object);
                }
            });
        });
    }
}
