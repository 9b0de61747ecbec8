/*
 * Static helpers that turn null or empty input into a neutral result instead of throwing. They
 * cover file-name extensions, JSON through Gson, null-safe list size and equality, file presence
 * and length, and a network check. Each method stands alone, and none keeps state beyond the log
 * tag.
 */
package com.iflytek.edu.upload.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.util.List;

public class EDUUploadUtils {

    private static final String TAG = "EDUUploadUtils";
    /**
     * Returns the text after the last dot. "a.tar.gz" gives "gz" and ".bashrc" gives "bashrc",
     * since a dot at index 0 still passes. "notes." gives "" because the dot is the final
     * character, and a name with no dot also gives "".
     */
    public static String getExtension(String fileName) {
        String ret = "";
        if (null != fileName && fileName.length() > 0) {
            int dotPos = fileName.lastIndexOf('.');
            if (dotPos > -1 && dotPos < fileName.length() - 1) {
                ret = fileName.substring(dotPos + 1);
            }
        }
        return ret;
    }


    /**
     * A null object yields "" and is never handed to Gson; each call builds a new Gson instance.
     */
    public static String toJson(Object object) {
        if(object == null) {
            return  "";
        }
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    /**
     * Maps null and "" to "" and returns any other text unchanged.
     */
    public static String getString(String text) {
        try {
            if (TextUtils.isEmpty(text)) {
                return "";
            }
            return text;
        } catch (Exception | Error e) {
            Log.e(TAG,
                    e.getMessage() == null ? "" : e.getMessage());
        }
        return "";
    }

    public static <V> int getSize(List<V> list) {
        if (null == list) {
            return 0;
        } else {
            return list.size();
        }
    }

    /**
     * True for a null list as well as a list of size zero.
     */
    public static <V> boolean isEmpty(List<V> list) {
        return null == list || 0 == list.size();
    }

    public static boolean isFileExist(String fullPath) {
        if (TextUtils.isEmpty(fullPath)) {
            return false;
        }

        File file = new File(fullPath);
        return file.exists();
    }

    /**
     * Stricter than isFileExist: the file must also report a length above zero, so an existing
     * empty file counts as absent.
     */
    public static boolean isFileRealExist(String fullPath) {
        if (TextUtils.isEmpty(fullPath)) {
            return false;
        }

        if (isFileExist(fullPath)) {
            long fileSize = getFileSize(fullPath);
            if (fileSize > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 both for a missing file and for an empty one, so callers cannot tell the two apart
     * from this value.
     */
    public static long getFileSize(String fullPath) {
        if (TextUtils.isEmpty(fullPath)) {
            return 0;
        }

        File file = new File(fullPath);
        if (file.exists()) {
            return file.length();
        }

        return 0;
    }

    /**
     * Two nulls compare as not equal here, and so does a null against any object.
     */
    public static boolean isEquals(Object obj1, Object obj2) {
        if (null != obj1 && null != obj2) {
            return obj1.equals(obj2);
        }

        return false;
    }

    /**
     * On API 23 and up, the device counts as connected only when the active network has the
     * VALIDATED capability. Below that, it only requires that the active network info reports
     * available. A null context, or no active network, gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities capabilities = connectivityManager
                        .getNetworkCapabilities(connectivityManager.getActiveNetwork());
                return capabilities != null
                            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            } else {
                NetworkInfo networkinfo = connectivityManager
                        .getActiveNetworkInfo();
                if (networkinfo != null) {
                    return networkinfo.isAvailable();
                }
            }
        }
        return false;
    }
}
