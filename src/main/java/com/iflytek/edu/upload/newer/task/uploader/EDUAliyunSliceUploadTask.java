/*
 * Uploads a file to Aliyun OSS as a series of appends of up to SLICE_SIZE bytes. Each append is
 * POSTed through the parent's send, with the current byte offset as position. The upload stops at
 * the first failed slice. Only files are accepted here, not byte arrays.
 */
package com.iflytek.edu.upload.newer.task.uploader;

import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadProgressListener;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadUniteResult;
import com.iflytek.edu.upload.newer.net.ProgressRequestBody;

import java.io.File;
import java.io.IOException;

import okhttp3.Request;

/**
 * 阿里云 OSS 分片上传（追加上传）：按 1045504 字节一片依次
 * POST {endPoint}/{bucket}/{objectKey}?append&position={已上传字节数}
 */
public class EDUAliyunSliceUploadTask extends EDUAliyunSimpleUploadTask {

    public static final int SLICE_SIZE = 1045504;

    public EDUAliyunSliceUploadTask(EDUInUploadClientParam tokenBean) {
        super(tokenBean);
    }

    @Override
    public EDUUploadUniteResult syncUpload(EDUUploadInput inputBean, IEDUUploadProgressListener listener) {
        this.inputBean = inputBean;
        File file = uploadFile();
        if (file == null || !file.isFile()) {
            return failResult(260, "上传失败:文件不存在");
        }
        long total = file.length();
        long position = 0;
        EDUUploadUniteResult result = null;
        while (position < total) {
            // For example, a 2,500,000-byte file goes as slices of 1045504, 1045504 and 408992
            // bytes, at positions 0, 1045504 and 2091008.
            int length = (int) Math.min(SLICE_SIZE, total - position);
            byte[] data;
            try {
                data = readPart(file, position, length);
            } catch (IOException e) {
                return failResult(260, "上传失败:文件读取失败 " + e.getMessage());
            }
            result = send(new Request.Builder()
                    .url(objectUrl() + "?append&position=" + position)
                    .post(new ProgressRequestBody(data, null)));
            if (result.getUploadException() != null) {
                return result;
            }
            position += length;
            if (listener != null) {
                // Progress is reported once per slice, after the server accepts it, not per
                // written byte.
                listener.onProgress(inputBean, (int) (position * 100 / total));
            }
        }
        // result stays null only for an empty file, since the loop never runs when total is 0.
        return result != null ? result : failResult(10010, "上传失败:参数不合规");
    }
}
