/*
 * Reports when the remote log service connects or disconnects.
 */
package com.iflytek.edu.apm.base;

/**
 * 远程日志服务连接状态
 */
public interface IEDUServiceListener {
    void onServiceConnected();

    void onServiceDisconnected();
}
