/*
 * Checks extension data before it is attached to logs. Each method returns false, with a log line,
 * at the first rule broken. Per-event JSON is judged only by the length of its serialized text
 * against the configured maximum. Global JSON and String maps are limited to 30 entries, keys of
 * at most 64 characters, and values whose string form is at most 256 characters. Every method is
 * static synchronized, so checks run one at a time on the class lock.
 */
package com.iflytek.edu.statistics.utils;

import com.iflytek.edu.statistics.config.EDUBigDataConfigManager;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EDUDataCheckUtil {
    /**
     * Limits are counted in Java chars and compared with ">". A 64-char key passes and a 65-char
     * key fails.
     */
    private static final int MAX_KEY_LENGTH = 64;
    private static final int MAX_VALUE_LENGTH = 256;
    private static final int MAX_EXTMAP_SIZE = 30;
    private static final String TAG = "EDUDataCheckUtil";

    public static synchronized boolean isValidExtendInfo(JSONObject extJson) {
        if (extJson == null || extJson.length() == 0) {
            EDULogBig.i(TAG, "The description of the extendInfo is null");
            return false;
        }
        String strExtendInfo = extJson.toString();
        // Measures the compact text from toString against the limit from EDUBigDataConfigManager.
        // For example, {"a":"b"} counts as 9 characters.
        if (strExtendInfo.length() > EDUBigDataConfigManager.getInstance().getMaxExtSize()) {
            EDULogBig.e(TAG, "The description of the extendInfo has been intercepted,for over-threshold " +
                    "keys-count:" + EDUBigDataConfigManager.getInstance().getMaxExtSize());
            return false;
        } else {
            return true;
        }
    }

    public static synchronized boolean isValidGlobleExtendInfo(JSONObject extJson) {
        if (extJson == null || extJson.length() == 0) {
            EDULogBig.i(TAG, "The description of the extendInfo is null");
            return false;
        }
        // JSONObject.length() is the number of keys, so a 31-key object is rejected before any key
        // is inspected.
        if (extJson.length() > MAX_EXTMAP_SIZE) {
            EDULogBig.e(TAG, "The description of the extendInfo has been intercepted,for over-threshold " +
                    "keys-count:" + MAX_EXTMAP_SIZE);
            return false;
        }

        Iterator<?> it = extJson.keys();
        while (it.hasNext()) {
            Object object = it.next();
            // A null key is treated as an empty string of length zero.
            String key = (object != null) ? String.valueOf(object) : "";

            if (key.length() > MAX_KEY_LENGTH) {
                EDULogBig.e(TAG, "The description of the extendInfo has been intercepted,for over-threshold " +
                        "keys-length:" + MAX_KEY_LENGTH);
                return false;
            }

            // opt returns null for a missing key. Non-string values are measured by
            // String.valueOf, for example a number's digits or a nested object's JSON text.
            object = extJson.opt(key);
            String value = (object != null) ? String.valueOf(object) : "";
            if (value.length() > MAX_VALUE_LENGTH) {
                EDULogBig.e(TAG, "The description of the extendInfo has been intercepted,for over-threshold " +
                        "value-length:" + MAX_VALUE_LENGTH);
                return false;
            }
        }

        return true;
    }

    public static synchronized boolean isValidExtendInfo(Map<String, String> extMap) {
        if (extMap == null || extMap.size() == 0) {
            EDULogBig.i(TAG, "The description of the extendInfo is null");
            return false;
        }
        if (extMap.size() > MAX_EXTMAP_SIZE) {
            EDULogBig.e(TAG, "The description of the extendInfo has been intercepted,for over-threshold " +
                    "keys-count:" + MAX_EXTMAP_SIZE);
            return false;
        }

        for (String key : extMap.keySet()) {
            // A null key is measured as length zero.
            key = (key != null) ? String.valueOf(key) : "";
            if (key.length() > MAX_KEY_LENGTH) {
                EDULogBig.e(TAG, "The description of the extendInfo has been intercepted,for over-threshold " +
                        "keys-length:" + MAX_KEY_LENGTH);
                return false;
            }
            Object object = extMap.get(key);
            // A null value is measured as empty and passes.
            String value = (object != null) ? String.valueOf(object) : "";
            if (value.length() > MAX_VALUE_LENGTH) {
                EDULogBig.e(TAG, "The description of the extendInfo has been intercepted,for over-threshold " +
                        "value-length:" + MAX_VALUE_LENGTH);
                return false;
            }
        }

        return true;
    }


}
