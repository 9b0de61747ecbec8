/*
 * Stores and uploads through the remote log service, exposing its proxy.
 */
package com.iflytek.edu.apm.base;

/**
 * 通过远程日志服务存储上传
 */
public interface IEDUStorageAgent {
    IEDURemoteServiceProxy getRemoteService();
}
