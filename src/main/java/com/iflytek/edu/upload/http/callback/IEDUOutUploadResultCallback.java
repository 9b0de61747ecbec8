package com.iflytek.edu.upload.http.callback;

import com.iflytek.edu.upload.http.exception.EDUUploadException;

import java.util.List;

/**
 * EDUUploadManager 批量上传的回调
 */
public interface IEDUOutUploadResultCallback {
    void onStart();

    /**
     * @param currentItem 当前上传的是第几个文件（从 1 开始）
     * @param progress    当前文件的进度 0-100
     */
    void onProgress(int currentItem, int progress);

    void onItemSuccess(int index, String originalPath, String newPath);

    /**
     * @param paths 全部上传成功后的远程地址，顺序与请求一致
     */
    void onSuccess(List<String> paths);

    void onFail(EDUUploadException error);
}
