/*
 * Static helpers used across the SDK. They pretty-print JSON, hash strings and files to MD5 hex,
 * make random ids, close streams quietly and check the debug flag. They also hold the Application
 * context set by init, merge numbers into ranges, detect AndroidX and turn null strings into "".
 * The class cannot be instantiated.
 */
package com.iflytek.edu.apm.base.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.iflytek.edu.apm.base.core.UtilCore;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 基础工具类
 *
 */

public class EDULogBaseUtils {
    private static final String FORMAT_UTF_8 = "UTF-8";
    /**
     * Null until init is called with a non-null context, and getAppContext returns it as is.
     */
    private static Application sAppContext;
    private final static String TAG = EDULogBaseUtils.class.getSimpleName();

    private EDULogBaseUtils() {
        // Throwing here also stops instantiation through reflection.
        throw new AssertionError();
    }

    /**
     * Pretty format json
     *
     * @param json json string
     * @return pretty json string
     */
    public static String formatJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return json;
        }

        // Only text wrapped in {} or [] is parsed. Other text, and text that fails to parse, comes
        // back unchanged.
        boolean legalJson = (json.startsWith("{") && json.endsWith("}"))
                || (json.startsWith("[") && json.endsWith("]"));
        if (!legalJson) {
            return json;
        }

        try {
            final JsonElement parsed = JsonParser.parseString(json);
            final String pretty = UtilCore.getPrettyGson().toJson(parsed);
            return pretty;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return json;
    }

    /**
     * 生成随机ID
     *
     * @return random id
     */
    public static String getCommonId() {
        // Hashes a random UUID plus the current time, which gives 32 lower-case hex characters.
        return md5("" + UUID.randomUUID() + System.currentTimeMillis());
    }


    /**
     * Returns 32 lower-case hex characters of the MD5 of the string's bytes in the platform
     * default charset. On failure it returns the input itself, or "" for null input, since null
     * throws inside the try.
     */
    public static String md5(String string) {
        char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        byte[] hash;
        try {
            byte[] bytes = string.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);
            hash = messageDigest.digest();
            final int size = hash.length;
            final char[] hexChars = new char[size * 2];
            int k = 0;
            for (byte byte0 : hash) {
                // The byte is sign-extended to an int before the shift, and the mask keeps the
                // right four bits. So 0xAB gives 'a' and then 'b'.
                hexChars[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
                hexChars[k++] = HEX_DIGITS[byte0 & 0xf];
            }
            // Hex digits are ASCII, so this round trip through bytes leaves the text unchanged.
            return new String(new String(hexChars).getBytes(), FORMAT_UTF_8);
        } catch (Throwable throwable) {
            EDULog.printStackTrace(throwable);
        }
        return getString(string);
    }

    /**
     * Reads the file in 16 KB chunks and returns "" on any error, such as a missing file. Closing
     * again in finally after the explicit close is harmless.
     */
    public static String getFileMd5(File file) {
        int len = 0;
        byte[] buffer = new byte[16384];
        MessageDigest messageDigest = null;
        FileInputStream inputStream = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(file);
            while ((len = inputStream.read(buffer, 0, 16384)) != -1) {
                messageDigest.update(buffer, 0, len);
            }
            inputStream.close();
        } catch (Exception e) {
            EDULog.printStackTrace(e);
            return "";
        } finally {
            close(inputStream);
        }
        return bufferToHex(messageDigest.digest());
    }

    public static String bufferToHex(byte[] bytes) {
        int hexLength = bytes.length * 2;
        // With signum 1, the bytes are read as an unsigned number, which loses leading zeros, so
        // the loop pads them back. For example, {0x00, 0x0F} gives "f", 4 - 1 = 3 zeros are added,
        // and the result is "000f".
        String hex = new BigInteger(1, bytes).toString(16);
        StringBuffer stringBuffer = new StringBuffer(32);
        // 左侧补0至每字节两位
        int missing = hexLength - hex.length();
        for (int i = 0; i < missing; i++) {
            stringBuffer.append("0");
        }
        return stringBuffer.toString() + hex;
    }

    /**
     * Null is ignored, and an IOException from close is logged, not thrown.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ex) {
            EDULog.printStackTrace(ex);
        }
    }

    /**
     * 判断当前应用是否是debug状态
     *
     * @param context context
     * @return true or false
     */
    public static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Any failure, including a null context, makes this return false.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable e) {

        }
        return false;
    }

    /**
     * 获取Application上下文
     *
     * @return Application
     */
    public static Context getAppContext() {
        return sAppContext;
    }

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        // Keeps the application context rather than the caller's context. A context whose
        // application context is not an Application throws ClassCastException here.
        sAppContext = (Application) context.getApplicationContext();
    }

    /**
     * 合并列表中连号字符串
     * 如: 1,2,3,5 会合并为1-3,5
     * 	       1,2,3,5,6,8,9,10  会合并为1-3,5-6,8-10
     */
    public static String mergeContinueNumToStr(long[] inData) {
        // Null or empty input gives null, not "".
        if (inData == null || inData.length == 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        int status = 0;
        // Sorts the caller's array in place. Tracing 1,2,3,5: at 1 the next is 2, so it writes
        // "1-"; at 3 the next is 5, so it writes "3,"; the last value, 5, is always written,
        // giving "1-3,5". Duplicates are kept: 1,1,2 gives "1,1-2".
        Arrays.sort(inData);
        for (int i = 0; i < inData.length; i++) {
            // Status 2 marks the last element, which either closes an open range or stands alone.
            // It also keeps the i + 1 lookups below in bounds.
            if (i == inData.length - 1) {
                status = 2;
            }

            if (status == 0) {
                // 未连续
                if (inData[i + 1] == inData[i] + 1) {
                    builder.append(inData[i]);
                    builder.append("-");
                    // 1表示已连续
                    status = 1;
                } else {
                    builder.append(inData[i]);
                    builder.append(",");
                }
            } else if (status == 1) {
                // 已连续
                if (inData[i + 1] != inData[i] + 1) {
                    builder.append(inData[i]);
                    builder.append(",");
                    // 重置为未连续
                    status = 0;
                }
            } else {
                builder.append(inData[i]);
            }
        }

        return builder.toString();
    }

    /**
     * 合并列表中连号字符串
     * 如: 1,2,3,5 会合并为1-3,5
     * 	       1,2,3,5,6,8,9,10  会合并为1-3,5-6,8-10
     */
    public static String mergeContinueNumToStr(List<Long> inData) {
        if (inData == null || inData.isEmpty()) {
            return null;
        }

        long[] tmp = new long[inData.size()];
        for (int i = 0; i < inData.size(); i++) {
            // Null elements count as 0, so {3, null} gives "0,3" after sorting.
            tmp[i] = inData.get(i) == null ? 0L : inData.get(i).longValue();
        }
        return mergeContinueNumToStr(tmp);
    }
    public static boolean isUsingAndroidX(Context context) {
        try {
            // Both classes must be loadable. Passing false loads them without running their static
            // initialisers. Only ClassNotFoundException is caught, so a null context throws.
            Class<?> contextCompatClass = Class.forName("androidx.core.content.ContextCompat", false, context.getClassLoader());
            Class<?> notificationCompatClass = Class.forName("androidx.core.app.NotificationCompat", false, context.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Turns null into "" and returns every other string unchanged.
     */
    public static String getString(String string) {
        return string == null ? "" : string;
    }
}
