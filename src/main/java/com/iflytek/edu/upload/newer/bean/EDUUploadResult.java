/*
 * Result of one successful upload: the remote address that EDUUploadManager collects for its
 * batch, plus extra server data as a string.
 */
package com.iflytek.edu.upload.newer.bean;

/**
 * 上传结果：远程地址和服务端返回的附加信息
 */
public class EDUUploadResult {
    private String remotePath;
    private String extra;

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
