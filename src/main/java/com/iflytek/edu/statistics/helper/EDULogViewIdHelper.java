/*
 * Lazily created singleton that links a page path to a generated unique id. putView stores the
 * link, and getViewIdByPath removes it, so each id is read back once. The map holds at most 100
 * entries. Once it is full, every putView returns the IGNORE marker until lookups drain it.
 */
package com.iflytek.edu.statistics.helper;

import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.statistics.pack.utils.ViewUniqueIdUtil;
import com.iflytek.edu.statistics.utils.EDULogBig;

import java.util.concurrent.ConcurrentHashMap;

public class EDULogViewIdHelper {
    private static final String TAG = "EDULogViewIdHelper";

    private static EDULogViewIdHelper INSTANCE;

    private final ConcurrentHashMap<String, String> mViewIdMap;

    private static final int MAX_MAP_SIZE = 100;

    public static final String IGNORE = "IGNORE";

    private EDULogViewIdHelper() {
        mViewIdMap = new ConcurrentHashMap<>();
    }

    public static synchronized EDULogViewIdHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDULogViewIdHelper();
        }
        return INSTANCE;
    }

    /**
     * At the cap even an already stored path gets IGNORE. Below the cap, a repeated path
     * overwrites its earlier id without growing the map.
     */
    public synchronized String putView(String view) {
        if (mViewIdMap.size() >= MAX_MAP_SIZE) {
            //超过上限时忽略当前事件，限制缓存大小
            EDULogBig.w(TAG, "viewMap size is too big ,ignore current view event:" + view);
            return IGNORE;
        }
        String viewId = ViewUniqueIdUtil.getUniqueId(view);
        mViewIdMap.put(view, viewId);
        return viewId;
    }

    public synchronized String getViewIdByPath(String view) {
        // For an unknown or already consumed path, remove returns null, which goes through
        // EDULogBaseUtils.getString.
        String viewId = mViewIdMap.remove(view);
        return (EDULogBaseUtils.getString(viewId));
    }

}
