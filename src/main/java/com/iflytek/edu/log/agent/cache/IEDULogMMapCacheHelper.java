/*
 * Contract for a mapped log cache: init maps the file, addLogItemToCache appends, readBatchData
 * and deleteFirstBatch form the read-then-confirm pair for uploads, and destroy flushes to disk.
 */
package com.iflytek.edu.log.agent.cache;

import org.json.JSONArray;

public interface IEDULogMMapCacheHelper {
    /**
     * Log tag shared by implementations, which use it unqualified.
     */
    String TAG = "IEDULogMMapCacheHelper";

    void init(String path);

    void reset();

    /**
     * 添加到缓存中
     */
    void addLogItemToCache(String logContent);

    /**
     * 读取所有的缓存数据
     */
    String readAllData();

    /**
     * 使用批量大小读取内容
     */
    String readDataWithBatch();


    /**
     * 找出首批数据
     */
    JSONArray readBatchData();

    /**
     * 是否需要删除已上传的数据
     */
    boolean needDeleteBatch();

    /**
     * 删除已经成功上传的首批数据
     */
    void deleteFirstBatch();

    /**
     * 持久化文件
     */
    void destroy();

}
