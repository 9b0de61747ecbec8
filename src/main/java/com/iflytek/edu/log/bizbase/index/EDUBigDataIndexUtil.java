/*
 * Gives the big-data log sequence number by reusing EDUApmIndexUtil.next under its own SP key with
 * the app context; without a context it returns 0 and leaves the counter unchanged.
 */
package com.iflytek.edu.log.bizbase.index;

import android.content.Context;

import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;

/**
 * 大数据日志消息序号：每次取值加一，保存在 SP 中
 */
public class EDUBigDataIndexUtil {
    private static final String KEY_BIGDATA_INDEX = "EDULOGSTAS_INDEX";

    public static synchronized long getUniqueIndex() {
        Context context = EDULogBaseUtils.getAppContext();
        if (context == null) {
            return 0;
        }
        return EDUApmIndexUtil.next(context, KEY_BIGDATA_INDEX);
    }
}
