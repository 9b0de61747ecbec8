/*
 * Builds encrypted log payloads. The bytes are AES-encrypted with a key that is either supplied or
 * freshly generated, that key is RSA-encrypted with the caller's public key, and the AES output is
 * gzipped and Base64-encoded. The encrypt overloads all lead to the three-argument version, which
 * returns a JSONObject holding the payload under "data" and the wrapped key under "encryptKey", or
 * an empty JSONObject on any failure. getEncryptKey produces only the wrapped key, while
 * encryptData does AES alone and stores the plain key.
 */
package com.iflytek.edu.apm.base.network;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.iflytek.edu.apm.base.network.encrypt.EDULogAESUtil;
import com.iflytek.edu.apm.base.network.encrypt.EDULogOldRSAUtil;
import com.iflytek.edu.apm.base.utils.EDULog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class EncryptUtil {

    public final static String DATA = "data";
    public final static String ENCRY_KEY = "encryptKey";
    public final static String UTF_8 = "UTF-8";

    private static final int SDK_VERSION_KITKAT = 19;
    private static final String TAG = "EncryptUtil";

    /**
     * 对日志数据进行加密
     *
     * @param data
     * @param publicKey
     * @return
     */
    public static JSONObject encrypt(String data, String publicKey) {
        JSONObject jsonObject = null;
        try {
            // The UTF-8 bytes go through the two-argument overload, which passes a null key, so a
            // random AES key is generated for each call.
            jsonObject = encrypt(data.getBytes(UTF_8), publicKey);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Falls back to the same empty object that the byte overloads return on failure.
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    public static JSONObject encrypt(byte[] dataBytes, String publicKey) {
        return encrypt(dataBytes, publicKey, null);
    }

    /**
     * 获取公钥加密过的加密Key
     *
     * @param publicKey
     * @param key       为空则生成随机的AesKey
     * @return
     */
    public static String getEncryptKey(String publicKey, String key) {
        // An empty or null key is replaced by a random one, and the caller then receives only its
        // RSA-wrapped form, never the plain key.
        if (TextUtils.isEmpty(key)) {
            key = EDULogAESUtil.generateKeyString();
        }

        try {
            return EDULogOldRSAUtil.encrypt(key, EDULogOldRSAUtil.getPublicKey(publicKey));
        } catch (Exception e) {
            EDULog.printStackTrace(e);
            // Any RSA or public-key parsing failure yields an empty string instead of an
            // exception.
            return "";
        }
    }

    /**
     * 对日志数据进行加密
     */
    public static JSONObject encrypt(byte[] dataBytes, String publicKey, String key) {
        JSONObject jsonObject;
        try {
            // The same plain key is used twice below, once wrapped by RSA and once as the AES key,
            // so both outputs must come from this one value.
            if (TextUtils.isEmpty(key)) {
                key = EDULogAESUtil.generateKeyString();
            }
            String encryptKey = EDULogOldRSAUtil.encrypt(key, EDULogOldRSAUtil.getPublicKey(publicKey));
            byte[] encrypt = EDULogAESUtil.encrypt(dataBytes, key);
            // 若encrypt为空，则直接返回空的JSONObject，保证上层逻辑中判断data字段合法
            if (encrypt == null) return new JSONObject();

            // Compression happens after AES, so the receiver must Base64-decode, gunzip, then
            // AES-decrypt with the unwrapped key; NO_WRAP keeps the Base64 text on one line with
            // no newlines.
            byte[] encryptBytes = zip(encrypt);
            String encryptBase64String = new String(Base64.encode(encryptBytes, Base64.NO_WRAP));
            jsonObject = new JSONObject();
            jsonObject.put(DATA, encryptBase64String);
            jsonObject.put(ENCRY_KEY, encryptKey);
            return jsonObject;
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
            jsonObject = new JSONObject();
            return jsonObject;
        }
    }

    public static JSONObject encryptData(byte[] dataBytes, String publicKey) {
        JSONObject jsonObject;
        try {
            // Unlike encrypt, this always generates a fresh key and stores it unwrapped, and the
            // ciphertext is neither gzipped nor Base64-encoded.
            String key = EDULogAESUtil.generateKeyString();
            byte[] encryptBytes = EDULogAESUtil.encrypt(dataBytes, key);
            jsonObject = new JSONObject();
            jsonObject.put(DATA, encryptBytes);
            jsonObject.put(ENCRY_KEY, key);
            return jsonObject;
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
            jsonObject = new JSONObject();
            return jsonObject;
        }
    }

    /**
     * 压缩数据
     *
     * @param data 需要压缩的数据
     * @return 被压缩后的数据, try error return null
     */
    private static byte[] zip(byte[] data) {
        if (data == null) return null;

        byte[] b = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            // finish writes the gzip trailer, and toByteArray is read only after it, so the
            // returned bytes form a complete gzip stream; an IOException leaves b null and the
            // method returns null.
            gzip.finish();
            if (Build.VERSION.SDK_INT < SDK_VERSION_KITKAT) {
                gzip.flush();
            }
            b = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (gzip != null) {
                    gzip.close();
                }
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return b;
    }

}
