/*
 * Declares the database operations on stored log rows: inserting one row or many, deleting by id
 * or in bulk, changing a row's status or level inside a named table, and querying by id, by
 * status, by log source, by listing table names, or for the batch that is due for upload.
 */
package com.iflytek.edu.log.storage.dao.inter;

import com.iflytek.edu.log.storage.bean.EDULogSQLBean;

import java.util.List;

/**
 * 日志数据库操作
 */
public interface IEDULogSQLDao {

    void setDBStatus(boolean isOpen);

    boolean addItem(EDULogSQLBean bean);

    boolean addMulItems(List<EDULogSQLBean> beans);

    boolean deleteLogById(String logId, String tableName);

    boolean deleteMulLogs(List<EDULogSQLBean> beans);

    boolean updateItemStatus(String logId, int status, String tableName);

    boolean updateItemLevel(String logId, int level, String tableName);

    boolean updateMulLogsStatus(List<EDULogSQLBean> beans, int status);

    EDULogSQLBean selectLogById(String logId, String tableName);

    List<EDULogSQLBean> selectNeedUploadLogs(boolean isInit, long lastUploadTime, long maxTimeInterval,
                                             int status, int maxLevel, int maxLogCount);

    List<String> selectAllTableNames();

    List<EDULogSQLBean> selectLogByStatus(String tableName, int status);

    List<EDULogSQLBean> queryAllDataByType(String logSource);
}
