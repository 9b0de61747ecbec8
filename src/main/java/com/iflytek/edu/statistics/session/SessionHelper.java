/*
 * Tracks an app usage session as a stored session id plus start and end timestamps, kept through
 * EDUProcessSyncManager. appResume and appPause post their work to the "EDULOGSTAS" custom thread.
 * On resume, the first resume handled by this singleton, or a gap of more than 30 seconds since
 * the stored end time, starts a new session: it emits a close log for the old id and a boot log
 * for the new one, and delivers both to the callback on the UI thread. Otherwise the current
 * session is extended. Pause sets the start time to -1 and stamps the end time, which the next
 * resume measures from.
 */
package com.iflytek.edu.statistics.session;

import android.text.TextUtils;

import com.iflytek.edu.apm.base.IEDULogDataCollectCallback;
import com.iflytek.edu.apm.base.thread.EDULogThreadManager;
import com.iflytek.edu.apm.base.utils.EDUDateUtil;
import com.iflytek.edu.log.bizbase.process.EDUProcessSyncManager;
import com.iflytek.edu.statistics.EDULogStasLogEnum;
import com.iflytek.edu.statistics.pack.content.LogContentPackHelper;
import com.iflytek.edu.statistics.utils.EDULogBig;
import com.iflytek.edu.thread.EDUThreadManager;

import java.util.UUID;

import org.json.JSONObject;

public class SessionHelper {
    private static final String TAG = "SessionHelper";

    private static final String SESSION_START_TIME = "EDULOGSTAS_SESSION_START_TIME";
    private static final String SESSION_END_TIME = "EDULOGSTAS_SESSION_END_TIME";
    public static final String SESSION_ID = "EDULOGSTAS_BIGDATA_SESSION_ID";
    /**
     * Longest allowed gap in milliseconds between the stored end time and a resume. With end at
     * 10:00:00, a resume at 10:00:31 gives 31000 > 30000 and starts a new session, while 10:00:30
     * gives exactly 30000 and extends the current one.
     */
    private static long SESSION_VALIDITY = 30 * 1000L;
    private static SessionHelper instance;
    /**
     * Sentinel for a start or end time that is cleared or missing. Pause writes it to the start
     * time, and the getters return it when the stored value is not a Long.
     */
    private static long DEFAULT_TIME_VAL = -1L;
    /**
     * Cleared on the first needCreateNewSession call, so the first resume on this instance always
     * rolls over to a new session whatever end time is stored.
     */
    private boolean mIsAppFirstBoot = true;

    /**
     * Lazy singleton; synchronized so that concurrent first calls still share one instance and one
     * mIsAppFirstBoot flag.
     */
    public synchronized static SessionHelper getInstance() {
        if (null == instance) {
            instance = new SessionHelper();
        }
        return instance;
    }

    public void appResume(final LogContentPackHelper logContentPackHelper, final IEDULogDataCollectCallback
            dataCollectCallback) {
        EDULogBig.d(TAG, "session onActivityResumed: ");

        // The decision and the storage writes run on the named custom thread, not on the caller's
        // thread, so appResume returns before any session state changes.
        EDULogThreadManager.getInstance().getCusThreadRun("EDULOGSTAS", new EDUThreadManager.DealWithRunnable() {
            @Override
            public void dealWithCallBack() {
                if (needCreateNewSession()) {
                    startNewSession(logContentPackHelper, dataCollectCallback);
                } else {
                    extendCurrentSession();
                }
            }
        });
    }

    public void appPause() {
        EDULogBig.d(TAG, "session onActivityPaused: ");
        EDULogThreadManager.getInstance().getCusThreadRun("EDULOGSTAS", new EDUThreadManager.DealWithRunnable() {
            @Override
            public void dealWithCallBack() {
                String sessionId = getSessionIdFromSp();
                // A start time is only present after a resume, so this guard ignores a pause that
                // arrives with no open session. Setting start back to -1 marks the session as
                // paused. The fresh end time is what the next needCreateNewSession compares
                // against.
                if (getStartTimeFromSp() != DEFAULT_TIME_VAL && !TextUtils.isEmpty(sessionId)) {
                    EDUProcessSyncManager.getInstance().putSpLong(SESSION_START_TIME, DEFAULT_TIME_VAL);
                    EDUProcessSyncManager.getInstance().putSpLong(SESSION_END_TIME, EDUDateUtil.getCurrentTime());
                } else {
                    EDULogBig.d(TAG, "onPause called before onResume,do nothing");
                }
            }
        });

    }

    /**
     * 冷启动
     */
    public void checkSessionValid(final LogContentPackHelper logContentPackHelper, final IEDULogDataCollectCallback
            dataCollectCallback) {
        // Cold-start entry. It acts only when no id is stored. If an id already exists, nothing
        // happens here, and the next appResume makes the decision. When it does act, it uses up
        // mIsAppFirstBoot, so that resume creates a session.
        if (TextUtils.isEmpty(getSessionIdFromSp())) {
            EDULogBig.d(TAG, "first boot ,create session");
            appResume(logContentPackHelper, dataCollectCallback);
        }
    }

    private void startNewSession(LogContentPackHelper logContentPackHelper, IEDULogDataCollectCallback
            dataCollectCallback) {
        // Captured once so the boot log and the stored start and end times share one timestamp.
        long curTime = EDUDateUtil.getCurrentTime();
        createCloseEvent(logContentPackHelper, dataCollectCallback);//上一个session
        putSessionIdToSp(createSessionId());
        createBootEvent(curTime, logContentPackHelper, dataCollectCallback);
        EDUProcessSyncManager.getInstance().putSpLong(SESSION_START_TIME, curTime);
        EDUProcessSyncManager.getInstance().putSpLong(SESSION_END_TIME, curTime);

    }

    private void createBootEvent(long curTime, final LogContentPackHelper logContentPackHelper, final
    IEDULogDataCollectCallback dataCollectCallback) {
        // The JSON is built on the worker thread; only delivery to the callback moves to the UI
        // thread.
        JSONObject jsonObject = logContentPackHelper.packBootLog(curTime);
        EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dataCollectCallback.onLogCallback(EDULogStasLogEnum.APP_BOOT.logTypeForStore, jsonObject);
            }
        });
    }

    private void createCloseEvent(final LogContentPackHelper logContentPackHelper, final IEDULogDataCollectCallback
            dataCollectCallback) {
        // An empty stored id means no earlier session, so there is nothing to close.
        if (TextUtils.isEmpty(getSessionIdFromSp())) {
            EDULogBig.d(TAG, "first boot ,no close event");
            return;
        }

        // Packed now, not inside the Runnable, so it captures the old end time before
        // startNewSession replaces it with curTime.
        final JSONObject jsonObject = logContentPackHelper.packCloseLog(getEndTimeFromSp());

        EDUThreadManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dataCollectCallback.onLogCallback(EDULogStasLogEnum.APP_CLOSE.logTypeForStore, jsonObject);
            }
        });
    }

    private String createSessionId() {
        // A random UUID with its hyphens removed, which gives 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * When the end time is missing (-1), curTime - (-1) far exceeds the limit, so a new session is
     * created.
     */
    private boolean needCreateNewSession() {
        if (mIsAppFirstBoot) {
            mIsAppFirstBoot = false;
            return true;
        }
        boolean isNewSession = false;
        long end = getEndTimeFromSp();
        long curTime = EDUDateUtil.getCurrentTime();
        if (curTime - end > SESSION_VALIDITY) {
            isNewSession = true;
        }

        return isNewSession;
    }

    /**
     * app resume, but don't need to create new session
     *
     */
    private void extendCurrentSession() {
        // The session id is kept; only the start and end times move to now, so a later pause and
        // resume measure from this moment.
        long curTime = EDUDateUtil.getCurrentTime();
        EDUProcessSyncManager.getInstance().putSpLong(SESSION_START_TIME, curTime);
        EDUProcessSyncManager.getInstance().putSpLong(SESSION_END_TIME, curTime);
        EDULogBig.d(TAG, "extendCurrentSession:" + getSessionIdFromSp());
    }


    private void putSessionIdToSp(String sessionId) {
        EDUProcessSyncManager.getInstance().putSpString(SESSION_ID, sessionId);
    }

    private String getSessionIdFromSp() {
        // The stored value comes back as an Object. Anything that is not a String becomes "",
        // which callers read as no session.
        Object object = EDUProcessSyncManager.getInstance().getSpString(SESSION_ID, "");

        return (object instanceof String) ? String.valueOf(object) : "";
    }

    private long getEndTimeFromSp() {
        Object object = EDUProcessSyncManager.getInstance().getSpLong(SESSION_END_TIME, DEFAULT_TIME_VAL);

        return (object instanceof Long) ? ((Long) object).longValue() : DEFAULT_TIME_VAL;
    }

    private long getStartTimeFromSp() {
        Object object = EDUProcessSyncManager.getInstance().getSpLong(SESSION_START_TIME, DEFAULT_TIME_VAL);

        return (object instanceof Long) ? ((Long) object).longValue() : DEFAULT_TIME_VAL;
    }
}
