/*
 * Bridges preference storage for the log module: setSP and getSp pass straight through to
 * EDULogSPUtils, and addUriMatcher registers the spData path under the package's
 * .EDULogDataProvider authority, the same authority and path EDUProcessSyncManager builds its
 * content URI from. getSp takes its default as text plus a type name, using the same five names
 * EDUProcessSyncManager sends in its query projection, and converts that text to a typed default
 * before the lookup.
 */
package com.iflytek.edu.log.bizbase.process;

import android.content.Context;
import android.content.UriMatcher;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogSPUtils;

public class EDULogSPHelper {
    private static final String TAG = "EDULogSPHelper";

    public void setSP(Context context, String key, Object value) {
        EDULogSPUtils.setSP(context, key, value);
    }

    public Object getSp(Context context, String key, String defaultValue, String typeName) {
        // Returns null, not a default, when the context, key or type name is missing.
        if (null == context || key == null || typeName == null) {
            EDULog.i(TAG, "getSp null == context || key == null || type==null  -> true");
            return null;
        }
        // Starts as an empty string so that a default that fails to parse, such as "abc" with
        // typeName "Integer", still leads to a lookup, with "" as the default.
        Object value = "";
        try {
            switch (typeName) {
                case "String":
                    value = defaultValue;
                    break;

                case "Integer":
                    value = Integer.parseInt(defaultValue);
                    break;

                case "Boolean":
                    value = Boolean.parseBoolean(defaultValue);
                    break;

                case "Float":
                    value = Float.parseFloat(defaultValue);
                    break;

                case "Long":
                    value = Long.parseLong(defaultValue);
                    break;

                default:
                    EDULog.w(TAG, "unknown type: " + typeName);
                    value = "";
                    break;
            }
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
        }

        return EDULogSPUtils.getSp(context, key, value);
    }

    public void addUriMatcher(Context context, UriMatcher uriMatcher) {
        uriMatcher.addURI(context.getPackageName() + ".EDULogDataProvider", "spData", DataSource.SP.val);
    }
}
