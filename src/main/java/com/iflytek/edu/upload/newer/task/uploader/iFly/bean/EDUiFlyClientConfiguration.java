/*
 * Holds the resource-center socket timeout, fixed at 60 seconds expressed in milliseconds.
 */
package com.iflytek.edu.upload.newer.task.uploader.iFly.bean;

/**
 * 资源中心上传的网络配置
 */
public class EDUiFlyClientConfiguration {
    private final int socketTimeout = 60 * 1000;

    public int getSocketTimeout() {
        return socketTimeout;
    }
}
