/*
 * Carries the remote address of an uploaded file, fixed at construction.
 */
package com.iflytek.edu.apm.base.fileupload.base;

/**
 * 文件上传结果：文件上传后的远程地址
 */
public class FileUploadResult {
    private final String fileStoreUrl;

    public FileUploadResult(String fileStoreUrl) {
        this.fileStoreUrl = fileStoreUrl;
    }

    public String getFileStoreUrl() {
        return fileStoreUrl;
    }
}
