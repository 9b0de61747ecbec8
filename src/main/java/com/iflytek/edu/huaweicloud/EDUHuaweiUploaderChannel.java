/*
 * Upload channel that sends one input to Huawei OBS and picks a single-request upload or a
 * multipart upload by size. The size comes from the local path if one is set, else from the File
 * object, while byte-array input is given size 0. Anything larger than the master's Huawei slice
 * threshold goes to EDUHuaWeiSliceUploadTask and the rest to EDUHuaWeiSimpleUploadTask.
 * asyncUpload only builds the task and returns it for the caller to run, whereas syncUpload runs
 * the task at once and returns its result.
 */
package com.iflytek.edu.huaweicloud;

import android.text.TextUtils;

import com.iflytek.edu.huaweicloud.uploader.EDUHuaWeiSimpleUploadTask;
import com.iflytek.edu.huaweicloud.uploader.EDUHuaWeiSliceUploadTask;
import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadProgressListener;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadUniteResult;
import com.iflytek.edu.upload.newer.bus.EDUUploadChannel;
import com.iflytek.edu.upload.newer.bus.EDUUploadMaster;
import com.iflytek.edu.upload.newer.log.EDUUploadLog;
import com.iflytek.edu.upload.newer.task.uploader.AbsEDUUploadTask;

import java.io.File;

public class EDUHuaweiUploaderChannel extends EDUUploadChannel {

    @Override
    public AbsEDUUploadTask asyncUpload(EDUUploadInput inputBean, EDUInUploadClientParam outTokenBean) {
        long uploadFileSize;

        if (!TextUtils.isEmpty(inputBean.getLocalPath())) {
            uploadFileSize = new File(inputBean.getLocalPath()).length();
        } else if (inputBean.getUploadFile() != null) {
            uploadFileSize = inputBean.getUploadFile().length();
        } else if (inputBean.getUploadFileBytes() != null && inputBean.getUploadFileBytes().length > 0) {
            // Size 0 sends byte input to the simple task whenever the threshold is non-negative,
            // which matters because the slice task rejects input that has no path or File.
            uploadFileSize = 0;
            EDUUploadLog.debug("[huawei] [byte] async upload.");
        } else {
            EDUUploadException ue = new EDUUploadException(
                    10010,
                    "上传失败:参数不合规");
            // Invalid input is reported to the master as a failure with code 10010 and no task is
            // returned, so callers of asyncUpload must handle null.
            EDUUploadMaster.getInstance().onFail(inputBean, ue);
            return null;
        }

        // The comparison is strict: with a 5 MB threshold, a file of exactly 5 MB goes up in one
        // request, and a file one byte larger goes up in parts.
        if (uploadFileSize > EDUUploadMaster.getInstance().getHuaweiUploadSliceSize()) {
            return new EDUHuaWeiSliceUploadTask(outTokenBean);
        } else {
            return new EDUHuaWeiSimpleUploadTask(outTokenBean);
        }
    }

    @Override
    public EDUUploadUniteResult syncUpload(EDUUploadInput inputBean,
                                           EDUInUploadClientParam uploadBean,
                                           IEDUUploadProgressListener uploadProgressListener) {
        long uploadFileSize;
        if (!TextUtils.isEmpty(inputBean.getLocalPath())) {
            uploadFileSize = new File(inputBean.getLocalPath()).length();
        } else if (inputBean.getUploadFile() != null) {
            uploadFileSize = inputBean.getUploadFile().length();
        } else if (inputBean.getUploadFileBytes() != null && inputBean.getUploadFileBytes().length > 0) {
            uploadFileSize = 0;
            EDUUploadLog.debug("[huawei] [byte] sync upload.");
        } else {
            // The synchronous path reports invalid input only through the returned result, with
            // code 260, and does not notify the master.
            EDUUploadUniteResult errResult = new EDUUploadUniteResult();
            errResult.setUploadInput(inputBean);
            EDUUploadException ue = new EDUUploadException(
                    260,
                    "上传失败:文件不存在");
            errResult.setUploadException(ue);
            return errResult;
        }

        if (uploadFileSize > EDUUploadMaster.getInstance().getHuaweiUploadSliceSize()) {
            return new EDUHuaWeiSliceUploadTask(uploadBean).syncUpload(inputBean, uploadProgressListener);
        } else {
            return new EDUHuaWeiSimpleUploadTask(uploadBean).syncUpload(inputBean, uploadProgressListener);
        }
    }

    @Override
    public String getChannelName() {
        return "huawei";
    }
}
