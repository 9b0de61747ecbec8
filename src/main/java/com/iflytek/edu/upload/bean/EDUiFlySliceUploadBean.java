/*
 * Describes one slice target for a chunked upload. It is read-only except for a cancel flag.
 */
package com.iflytek.edu.upload.bean;

/**
 * 资源中心（cystorage）分片上传时一个分片的上传地址和凭证，由配置接口返回
 */
public class EDUiFlySliceUploadBean {
    private String endpoint;
    private String securityToken;
    private String contextId;
    private String expiration;
    /**
     * transient keeps the flag out of Java serialization and Gson output. volatile lets a cancel
     * set on one thread be seen by the thread doing the upload.
     */
    private transient volatile boolean canceled;

    public String getEndpoint() {
        return endpoint;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getContextId() {
        return contextId;
    }

    public String getExpiration() {
        return expiration;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
