/*
 * Base for per-source offline logs: subclasses supply the paths, keys, app id and file name
 * suffix, and this class does the work. queryAndStoreAsFile reads all rows of one source from
 * EDULogSQLImpDao, writes them into one encrypted file and records that file's key in FileDbDao.
 * triggerUpload later walks the matching files, decrypts each one, uploads it synchronously and
 * removes the file and its key on success. triggerUpload does nothing until init or updateConfig
 * has set mConfig.
 */
package com.iflytek.edu.log.offlinelog.base;

import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.base.network.base.HttpBaseResult;
import com.iflytek.edu.apm.base.network.base.IHttpCallback;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.network.encrypt.EDULogAESUtil;
import com.iflytek.edu.log.offlinelog.OfflineLogConfig;
import com.iflytek.edu.log.offlinelog.OfflineLogConstant;
import com.iflytek.edu.log.offlinelog.sql.FileDbDao;
import com.iflytek.edu.log.storage.bean.EDULogSQLBean;
import com.iflytek.edu.log.storage.dao.imp.EDULogSQLImpDao;
import com.iflytek.edu.log.upload.EDULogUploadManager;
import com.iflytek.edu.log.upload.bean.EDULogRequestBean;
import com.iflytek.edu.log.upload.helper.EDULogUploadHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 离线日志：把库中某一来源的日志写成AES加密文件（密钥存于FileDbDao，文件名 时间_后缀.ifly）并删除这些行；
 * 之后逐个解密文件上传到离线上传地址，成功后删除文件和密钥
 */
public abstract class AbsOfflineLog implements IOfflineLog {

    /**
     * Cap on the blocking wait in upload; when it runs out, the upload counts as failed unless
     * onSuccess has already set the flag.
     */
    private static final long UPLOAD_TIMEOUT_SECONDS = 30;

    /**
     * Non-final so that the setRealTag hook, which runs during construction, can assign a subclass
     * tag.
     */
    protected String TAG = "AbsOfflineLog";
    protected OfflineLogConfig mConfig;
    /**
     * Selects which rows are archived and is sent as the log source in each upload request.
     */
    private final String mLogSource;

    public AbsOfflineLog(String logSource) {
        mLogSource = logSource;
        setRealTag();
    }

    protected abstract void setRealTag();

    protected abstract String getEncryptFilePath();

    protected abstract String getRootFilePath();

    protected abstract String getOfflineLogUploadUrl();

    protected abstract String getPublicKey();

    protected abstract String getSecretKey();

    protected abstract String getAppId();

    protected abstract String getFileSuffix();

    @Override
    public void init(OfflineLogConfig config) {
        mConfig = config;
    }

    @Override
    public void updateConfig(OfflineLogConfig config) {
        mConfig = config;
    }

    @Override
    public void queryAndStoreAsFile() {
        EDULogSQLImpDao dao = EDULogSQLImpDao.getInstance(APMCore.getContext());
        List<EDULogSQLBean> rows = dao.queryAllDataByType(mLogSource);
        // With no rows for this source, no directory or file is created.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        File dir = new File(getEncryptFilePath());
        if (!dir.exists() && !dir.mkdirs()) {
            EDULog.e(TAG, "queryAndStoreAsFile | create dir failed");
            return;
        }
        List<String> lines = new ArrayList<>();
        for (EDULogSQLBean row : rows) {
            // Each row ends with a newline so that decryptLines can split the file back into one
            // entry per row.
            lines.add(row.getLogContent() + "\n");
        }
        // For example, a current time of 1000 and a suffix of "apm" give the name "1000_apm.ifly".
        String fileName = System.currentTimeMillis() + "_" + getFileSuffix() + OfflineLogConstant.ENCRYPT_FILE_SUFFIX;
        File file = new File(dir, fileName);
        String key = EDULogAESUtil.generateKeyString();
        EDULogAESUtil.encryptListFile(lines, key, file);
        // Rows are deleted only when the file exists and its key was saved. Otherwise the file is
        // removed and the rows stay in the database for the next call.
        if (file.exists() && FileDbDao.getInstance(APMCore.getContext()).addKey(key, fileName)) {
            dao.deleteMulLogs(rows);
            EDULog.d(TAG, "queryAndStoreAsFile | " + rows.size() + " logs -> " + fileName);
        } else {
            file.delete();
        }
    }

    @Override
    public void triggerUpload() {
        // Without a config, nothing is uploaded and the files are left in place.
        if (mConfig == null) {
            return;
        }
        deleteFilesIfNeed(getEncryptFilePath());
        // Keeps only .ifly files whose name contains this subclass's suffix; files with other
        // suffixes in the same directory are skipped.
        File[] files = new File(getEncryptFilePath()).listFiles(f -> f.getName().endsWith(OfflineLogConstant.ENCRYPT_FILE_SUFFIX)
                && f.getName().contains(getFileSuffix()));
        // listFiles returns null when the directory is missing or unreadable.
        if (files == null) {
            return;
        }
        FileDbDao fileDbDao = FileDbDao.getInstance(APMCore.getContext());
        for (File file : files) {
            String key = fileDbDao.selectKeyByName(file.getName());
            // A file without a stored key cannot be decrypted, so it is deleted and the loop moves
            // on to the next file.
            if (key.isEmpty()) {
                EDULog.e(TAG, "triggerUpload | no key, drop " + file.getName());
                file.delete();
                continue;
            }
            List<String> content = decryptLines(file, key);
            // Empty content, from a failed decrypt or a blank file, counts as a failure without
            // sending anything.
            boolean success = !content.isEmpty() && upload(content);
            afterHttp(success ? 1 : 0);
            // Stops at the first failure, leaving this file and the rest for the next trigger;
            // afterHttp hears one result per attempted file.
            if (!success) {
                return;
            }
            // The file and then its key are removed only after a confirmed upload.
            file.delete();
            fileDbDao.deleteKey(key);
        }
    }

    private List<String> decryptLines(File file, String key) {
        List<String> content = new ArrayList<>();
        // decrypt produces a plaintext sibling that is read below; for example, 1000_apm.ifly
        // becomes 1000_apm.txt.
        EDULogAESUtil.decrypt(file, key);
        File plain = new File(file.getParent(), file.getName().replace(OfflineLogConstant.ENCRYPT_FILE_SUFFIX, ".txt"));
        try {
            for (String line : new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8).split("\n")) {
                // Blank lines are skipped, so the newline added per row does not create empty
                // entries.
                if (!line.isEmpty()) {
                    content.add(line);
                }
            }
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
        } finally {
            // The plaintext copy is deleted whether reading succeeded or threw.
            plain.delete();
        }
        return content;
    }

    /**
     * 同步等待上传结果
     */
    private boolean upload(List<String> content) {
        // The request uses the subclass's app id, keys and upload url together with this source.
        EDULogRequestBean bean = new EDULogRequestBean(getAppId(), getSecretKey(), getPublicKey(), mLogSource,
                getOfflineLogUploadUrl(), content);
        // The latch turns the asynchronous callback into a blocking call, so triggerUpload waits
        // up to 30 seconds per file.
        CountDownLatch latch = new CountDownLatch(1);
        // Single-element array so that the anonymous callback can write the result.
        boolean[] success = new boolean[1];
        EDULogUploadHelper.getInstance().sendRequest(APMCore.getContext(), bean, new IHttpCallback<HttpBaseResult<String>>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(HttpBaseResult<String> result) {
                // Success needs a non-null result whose code equals SUCCESS_CODE; any other code
                // counts as a failure.
                success[0] = result != null && result.getCode() == EDULogUploadManager.SUCCESS_CODE;
                latch.countDown();
            }

            @Override
            public void onFailure(int code, String msg, Throwable throwable) {
                EDULog.e(TAG, "upload failed: " + code + " " + msg);
                latch.countDown();
            }
        });
        try {
            latch.await(UPLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever the callback set before the
            // interrupt.
            Thread.currentThread().interrupt();
        }
        return success[0];
    }

    /**
     * 上传结果：1 成功，0 失败
     */
    protected void afterHttp(int success) {
    }

    /**
     * 上传前按需清理文件
     */
    protected void deleteFilesIfNeed(String realZipPath) {
    }
}
