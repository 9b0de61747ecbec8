/*
 * Builds the encrypted parts of an HTTP request. EncryptUtil.encrypt returns JSON whose "data" and
 * "encryptKey" values become request parameters. packHeaders signs those values with an MD5 over
 * the app id, app secret and a corrected timestamp, and adds device headers. Headers and
 * parameters are instance maps that keep their entries between calls. packResult returns them in
 * one map under "HTTP_HEADERS" and "HTTP_PARAMS".
 */
package com.iflytek.edu.apm.base.network.encrypt;

import android.os.Build;

import com.iflytek.edu.apm.base.network.EncryptBean;
import com.iflytek.edu.apm.base.network.EncryptUtil;
import com.iflytek.edu.apm.base.network.TimeCorrector;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 加密处理类
 *
 */
public class Encryptor implements IEncryptor {
    /**
     * Both maps live as long as the instance; putAll overwrites matching keys on each call but
     * never clears entries.
     */
    private HashMap<String, String> mEncryptHeaders = new HashMap<>();
    private HashMap<String, String> mEncryptParams = new HashMap<>();
    private EncryptBean mEncryptBean;
    private Map<String, HashMap<String, String>> mEncryptResult = new HashMap<>();

    @Override
    public Map<String, HashMap<String, String>> encrypt(Map<String, Object> originParams,
                                                        String bodyString,
                                                        EncryptBean encryptBean)
            throws Throwable {
        // Must be set before packHeaders runs, because the signature reads the app id and secret
        // from this bean.
        mEncryptBean = encryptBean;

        JSONObject encryptedResult = EncryptUtil.encrypt(bodyString, encryptBean.getPublicKey());
        // Missing keys become "", so the parameters and signature are still built.
        String data = encryptedResult.optString("data", "");
        String encryptKey = encryptedResult.optString("encryptKey", "");

        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("data", data);
        mapParams.put("encryptKey", encryptKey);

        getEncryptParams().putAll(mapParams);
        getEncryptHeaders().putAll(packHeaders(encryptKey, data));

        return packResult();
    }


    /**
     * Returns the same map object on every call, holding the live header and parameter maps, so
     * changes made by a caller are seen on later calls.
     */
    public Map<String, HashMap<String, String>> packResult() {
        mEncryptResult.put("HTTP_HEADERS", mEncryptHeaders);
        mEncryptResult.put("HTTP_PARAMS", mEncryptParams);
        return mEncryptResult;
    }

    public HashMap<String, String> getEncryptHeaders() {
        return mEncryptHeaders;
    }

    public HashMap<String, String> getEncryptParams() {
        return mEncryptParams;
    }

    /**
     * 生成签名及其它业务数据
     *
     * @param encryptKey:  RSA加密后的key
     * @param zipBodyData: AES加密后的数据
     * @return
     */
    public synchronized HashMap<String, String> packHeaders(String encryptKey, String zipBodyData) {
        HashMap<String, String> headers = new HashMap<>();
        // The same timestamp is both signed and sent in the "timestamp" header, so the receiver
        // can rebuild the signature.
        long timestamp = TimeCorrector.getInstance().getValidTime();

        // The order is appId, secret, timestamp, secret, encryptKey, secret, data, with a null id
        // or secret taken as "". For example, appId "a", secret "s" and timestamp 1 give "as1s" +
        // encryptKey + "s" + data.
        String rawSign = EDULogBaseUtils.getString(getEncryptBean()
                .getAppId())
                + EDULogBaseUtils.getString(getEncryptBean()
                .getAppSecret())
                + timestamp
                + EDULogBaseUtils.getString(getEncryptBean()
                .getAppSecret())
                + encryptKey
                + EDULogBaseUtils.getString(getEncryptBean().getAppSecret()) + zipBodyData;

        // Sent as 32 lower-case hex characters.
        String sign = EDULogBaseUtils.md5(rawSign).toLowerCase();
        headers.put("sign", sign);
        headers.put("timestamp", String.valueOf(timestamp));
        // The raw app id is used here, so it may be null even though the signature used "".
        headers.put("appId", getEncryptBean().getAppId());
        headers.put("model", Build.MODEL);
        headers.put("devType", "Android");
        headers.put("sdkVersion", "2.1.2.8.2035");
        return headers;
    }

    public EncryptBean getEncryptBean() {
        return mEncryptBean;
    }

    private static final String TAG = Encryptor.class.getSimpleName();
}
