/*
 * Big-data counterpart of the APM offline log: it points the shared AbsOfflineLog logic at the
 * big-data folders, suffix and config fields, and adds two hooks. After an upload request it hands
 * the result to BlacklistManager, whose blacklist check OfflineLogManager consults before
 * collecting big-data logs. When the common big-data parameters are invalid, it removes the
 * big-data zip files already waiting in a folder.
 */
package com.iflytek.edu.log.offlinelog.bigdata;

import com.iflytek.edu.apm.base.blacklist.BlacklistManager;
import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogFileUtils;
import com.iflytek.edu.log.bizbase.config.EDULogCommonData;
import com.iflytek.edu.log.offlinelog.base.AbsOfflineLog;
import com.iflytek.edu.log.offlinelog.base.IOfflineLog;
import com.iflytek.edu.log.upload.bean.EDULogUploadConfig;

import java.io.File;

/**
 * Package: com.iflytek.edu.log.offlinelog.bigdata
 * ClassName: BdOfflineLog
 */
public class BdOfflineLog extends AbsOfflineLog implements IOfflineLog {

    public BdOfflineLog() {
        super(EDULogUploadConfig.LOG_SOURCE_STAS);
    }

    @Override
    protected void setRealTag() {
        TAG = "BdOfflineLog";
    }

    @Override
    protected String getEncryptFilePath() {
        return getRootFilePath() + File.separator + "encrypt";
    }

    @Override
    protected String getRootFilePath() {
        return APMCore.getContext().getFilesDir().getPath()
                + File.separator + "statistics"
                + File.separator + "collector"
                + File.separator + "bigdata";
    }

    @Override
    protected String getOfflineLogUploadUrl() {
        return mConfig.getBigdataOfflineUploadUrl();
    }

    @Override
    protected String getPublicKey() {
        return mConfig.getBigdataPublicKey();
    }

    @Override
    protected String getSecretKey() {
        return mConfig.getBigdataSecret();
    }

    @Override
    protected String getAppId() {
        return mConfig.getBigdataAppId();
    }

    @Override
    public void triggerUpload() {
        super.triggerUpload();
    }

    @Override
    protected void afterHttp(int success) {
        // 大数据离线日志上传
        BlacklistManager.getInstance().insertOrReplace(success);
    }

    @Override
    protected void deleteFilesIfNeed(String realZipPath) {
        // Deletion happens only when the parameters are invalid; with valid parameters the zips
        // are kept for upload.
        if (!EDULogCommonData.isBdParamsInValid()) {
            EDULog.d(TAG, "deleteFilesIfNeed | bd params valid");
            return;
        }
        File zipDir = new File(realZipPath);
        if (!EDULogFileUtils.isFileExist(realZipPath) || !zipDir.isDirectory()) {
            EDULog.d(TAG, "deleteFilesIfNeed | zip dir is not exist");
            return;
        }
        // Matching uses contains, so any name holding "bigdata" anywhere, such as a_bigdata_1.zip,
        // is selected; listFiles gives null when the path cannot be listed.
        File[] zipFiles = zipDir.listFiles(pathname -> pathname.getName().contains(getFileSuffix()));
        if (zipFiles == null || zipFiles.length == 0) {
            EDULog.d(TAG, "deleteFilesIfNeed | bigdataZipFiles size 0");
            return;
        }
        // 大数据参数无效时, 删除已有离线压缩包
        EDULog.d(TAG, "deleteFilesIfNeed | delete all zips for bdParamsInvalid");
        for (File zip : zipFiles) {
            // A failed delete is logged and the loop moves on, so one file that cannot be removed
            // does not stop the rest.
            if (!EDULogFileUtils.deleteFile(zip)) {
                EDULog.e(TAG, "deleteFilesIfNeed | delete bd zip file failed " + zip.getAbsolutePath());
            }
        }
    }

    @Override
    protected String getFileSuffix() {
        return "bigdata";
    }
}
