/*
 * Stand-in for the external log-service app (a separate host program that cannot be had here).
 * It answers ILogCollectAidlInterface in this process: it keeps every log batch, user id, scene and
 * info bundle it receives and answers each batch through LogServiceCallback (onFailure instead when
 * failNext is set). Under Robolectric a test or host registers it for binding
 * (ShadowPackageManager.addResolveInfoForIntent + ShadowApplication.setComponentNameAndServiceForBindService).
 */
package com.iflytek.edu.apm.hd.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.iflytek.edu.statistics.log.ILogCollectAidlInterface;
import com.iflytek.edu.statistics.log.LogServiceCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogService extends Service {

    public static final String BUNDLE_LOG_SET = "EDU_BUNDLE_LOG_SET";

    /** Each received batch: the JSON text of its bundle's log set. */
    public static final List<String> BATCHES = new CopyOnWriteArrayList<>();
    /** Every other call, as "name:argument". */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();
    public static volatile boolean failNext;

    private final ILogCollectAidlInterface.Stub mBinder = new ILogCollectAidlInterface.Stub() {
        @Override
        public void onLogV2(Bundle logBundle, LogServiceCallback callback) throws RemoteException {
            if (failNext) {
                failNext = false;
                callback.onFailure(-1, "service busy");
                return;
            }
            BATCHES.add(logBundle.getString(BUNDLE_LOG_SET));
            callback.onSuccess("");
        }

        @Override
        public void uploadLog() {
            CALLS.add("uploadLog:");
        }

        @Override
        public void setUserId(String userId) {
            CALLS.add("setUserId:" + userId);
        }

        @Override
        public void startScene(String sceneName) {
            CALLS.add("startScene:" + sceneName);
        }

        @Override
        public void stopScene(String sceneName) {
            CALLS.add("stopScene:" + sceneName);
        }

        @Override
        public void setGlobalExtendLogInfo(Bundle extInfo) {
            CALLS.add("setGlobalExtendLogInfo:" + extInfo.keySet());
        }

        @Override
        public void setBusinessInfo(Bundle bizInfo) {
            CALLS.add("setBusinessInfo:" + bizInfo.keySet());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
