/*
 * Static entry point for the device id. The setters forward options to the UdidManager singleton
 * or to the logger, and getUdid initialises AppThreads with the context before asking the manager
 * for the id.
 */
package com.iflytek.elpmobile.apm.udid;

import android.content.Context;

import com.iflytek.elpmobile.apm.udid.manager.UdidManager;
import com.iflytek.elpmobile.apm.udid.util.AppThreads;
import com.iflytek.elpmobile.apm.udid.util.UdidLogger;

public class EDUDevice {

    /**
     * The option reaches the manager only when AppThreads.isSnAllowed() is true; otherwise the
     * call has no effect.
     */
    public static void setUseSn(boolean useSn) {
        if (AppThreads.isSnAllowed()) {
            UdidManager.getInstance().setUseSn(useSn);
        }
    }

    public static void setSelfUdid(String selfUdid) {
        UdidManager.getInstance().setSelfUdid(selfUdid);
    }

    public static void setDebug(boolean isDebug) {
        UdidLogger.setDebug(isDebug);
    }

    public static void setCanCache(boolean canCache) {
        UdidManager.getInstance().setCanCache(canCache);
    }

    /**
     * A null context returns the fallback id without initialising AppThreads.
     */
    public static String getUdid(Context context) {
        if (context == null) {
            return AppThreads.FALLBACK_UDID;
        }
        AppThreads.init(context);
        return UdidManager.getInstance().getUdid();
    }
}
