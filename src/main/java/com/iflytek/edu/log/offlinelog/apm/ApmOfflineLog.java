/*
 * Supplies the APM-specific pieces that the shared AbsOfflineLog logic asks for: the log source
 * passed to the base constructor, the storage folders and the file suffix. It also supplies the
 * upload URL, keys and app id, each read from the APM fields of mConfig.
 */
package com.iflytek.edu.log.offlinelog.apm;

import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.log.offlinelog.base.AbsOfflineLog;
import com.iflytek.edu.log.upload.bean.EDULogUploadConfig;

import java.io.File;

/**
 * Package: com.iflytek.edu.log.offlinelog.apm
 * ClassName: ApmOfflineLog
 */
public class ApmOfflineLog extends AbsOfflineLog {

    public ApmOfflineLog() {
        super(EDULogUploadConfig.LOG_SOURCE_APM);
    }

    @Override
    protected void setRealTag() {
        TAG = "ApmOfflineLog";
    }

    @Override
    protected String getEncryptFilePath() {
        return getRootFilePath() + File.separator + "encrypt";
    }

    @Override
    protected String getRootFilePath() {
        // With a files directory of /data/x/files this yields
        // /data/x/files/statistics/collector/apm, and getEncryptFilePath adds /encrypt beneath it.
        return APMCore.getContext().getFilesDir().getPath()
                + File.separator + "statistics"
                + File.separator + "collector"
                + File.separator + "apm";
    }

    @Override
    protected String getOfflineLogUploadUrl() {
        return mConfig.getApmOfflineUploadUrl();
    }

    @Override
    protected String getPublicKey() {
        return mConfig.getApmPublicKey();
    }

    @Override
    protected String getSecretKey() {
        return mConfig.getApmSecret();
    }

    @Override
    protected String getAppId() {
        return mConfig.getApmAppId();
    }

    @Override
    public void triggerUpload() {
        super.triggerUpload();
    }

    @Override
    protected String getFileSuffix() {
        return "apm";
    }

}
