/*
 * Keeps one shared helper that stores the log upload configuration as JSON in shared preferences
 * and posts encrypted log batches over HTTP. init keeps the application context, writes the config
 * under a single preference key and creates the body wrapper. getConfig reads that JSON back, and
 * updateConfig overwrites it. sendRequest checks the app id and log content, builds the encryption
 * parameters from the request bean and posts the content and log source as body parameters, with
 * the wrapper from init repackaging the body. Results and input errors both go to the caller's
 * callback.
 */
package com.iflytek.edu.log.upload.helper;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.network.EncryptBean;
import com.iflytek.edu.apm.base.network.HttpClient;
import com.iflytek.edu.apm.base.network.base.HttpBaseResult;
import com.iflytek.edu.apm.base.network.base.IBodyWrapper;
import com.iflytek.edu.apm.base.network.base.IHttpCallback;
import com.iflytek.edu.apm.base.network.encrypt.Encryptor;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogGsonUtils;
import com.iflytek.edu.apm.base.utils.EDULogListUtils;
import com.iflytek.edu.apm.base.utils.EDULogSPUtils;
import com.iflytek.edu.log.upload.bean.EDULogRequestBean;
import com.iflytek.edu.log.upload.bean.EDULogUploadConfig;
import com.iflytek.edu.log.upload.netwrapper.UploadBodyWrapper;

/**
 * http网络请求工具类
 */
public class EDULogUploadHelper {

    private static final String TAG = "EDULogUploadHelper";
    /**
     * Created lazily under the class lock in getInstance, so every caller shares one helper and
     * one stored config.
     */
    private static EDULogUploadHelper INSTANCE;
    private IBodyWrapper mBodyWrapper;
    private Context mAppContext;

    /**
     * init, getConfig and updateConfig all use this one key, so each write replaces the whole
     * stored config, not single fields.
     */
    private static final String EDU_LOG_UPLOAD_COMMON_KEY = "edu_log_upload_common_key";

    protected EDULogUploadHelper() {
    }

    public synchronized static EDULogUploadHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogUploadHelper();
        }
        return INSTANCE;
    }

    public void init(Context context, EDULogUploadConfig config) {
        if (context == null) {
            EDULog.e(TAG, "init context == null");
            return;
        }
        if (config == null) {
            EDULog.e(TAG, "init config == null");
            return;
        }

        // getConfig later reads preferences through this stored context rather than through any
        // context a caller passes.
        this.mAppContext = context.getApplicationContext();
        EDULogSPUtils.setSP(context, EDU_LOG_UPLOAD_COMMON_KEY, EDULogGsonUtils.toJson(config));
        this.mBodyWrapper = new UploadBodyWrapper();
        // The logged config is read back from preferences, so it shows what was actually
        // persisted.
        EDULog.i(TAG, "init->" + EDULogGsonUtils.toJson(getConfig()));
    }

    /**
     * 获取config
     */
    public EDULogUploadConfig getConfig() {
        String configJson = (String) EDULogSPUtils.getSp(this.mAppContext, EDU_LOG_UPLOAD_COMMON_KEY, "");
        // With nothing stored yet, a default-constructed config is returned instead of null.
        if (TextUtils.isEmpty(configJson)) {
            return new EDULogUploadConfig();
        } else {
            return EDULogGsonUtils.fromJson(configJson, EDULogUploadConfig.class);
        }
    }


    /**
     * 更新config
     */
    public void updateConfig(Context appContext, EDULogUploadConfig newUploadConfig) {
        if (newUploadConfig == null) {
            EDULog.e(TAG, "updateConfig newUploadConfig == null");
            return;
        }
        EDULogSPUtils.setSP(appContext, EDU_LOG_UPLOAD_COMMON_KEY, EDULogGsonUtils.toJson(newUploadConfig));
        // As in init, the logged value is a read-back of the stored JSON; getConfig reads through
        // the context kept by init, not the appContext passed here.
        EDULog.i(TAG, "updateConfig->" + EDULogGsonUtils.toJson(getConfig()));
    }

    public <T> void sendRequest(Context appContext, EDULogRequestBean bean, final IHttpCallback<HttpBaseResult<String>> callback) {

        //校验提供的外部传入加密appId和日志内容
        if (TextUtils.isEmpty(bean.getAppId()) || EDULogListUtils.isEmpty(bean.getJsonContent())) {
            if (callback != null) {
                // Rejected input fails with code -10000 and sends no request; with a null callback
                // the call returns silently.
                callback.onFailure(-10000, "外部传入加密appId或日志内容为空！", null);
            }
            return;
        }

        // The encryptor receives the app id, secret, public key and log source together; the same
        // log source is also sent as PROTOCOL_TYPE.
        EncryptBean encryptBean = new EncryptBean(bean.getAppId(), bean.getAppSecret(), bean.getPublicKey(), bean.getLogSource());
        // The body wrapper used here is the one created in init; LOG_CONTENT carries the bean's
        // content list and the callback receives the HTTP result.
        HttpClient.builder()
                .url(bean.getCompletePath())
                .bodyParam("LOG_CONTENT", bean.getJsonContent())
                .bodyParam("PROTOCOL_TYPE", bean.getLogSource())
                .encrypt(new Encryptor(), encryptBean)
                // 用于body里面参数的再包装
                .bodyWrapper(mBodyWrapper)
                .callback(callback)
                .build()
                .post();
    }

}
