/*
 * Receives the outcome of fetching an upload configuration for one input and routes it. A
 * configuration goes to the dispatcher's doUpload, and an error is reported through
 * EDUUploadMaster for the stored input.
 */
package com.iflytek.edu.upload.newer.bus;

import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadDispatcher;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;

/**
 * 配置（token）拉取结果：成功后交给分发器上传，失败则通过 EDUUploadMaster 回调失败
 */
public class EDUUploadRefreshTokenListener {
    private final IEDUUploadDispatcher dispatcher;
    private final EDUUploadInput bean;

    public EDUUploadRefreshTokenListener(IEDUUploadDispatcher dispatcher, EDUUploadInput bean) {
        this.dispatcher = dispatcher;
        this.bean = bean;
    }

    public void onSuccess(EDUInUploadClientParam param) {
        // A success with no configuration becomes a failure with code 10012, so the input still
        // gets a failure callback and is not left waiting.
        if (param == null) {
            onFail(new EDUUploadException(10012, "上传失败:没有拉取到配置"));
            return;
        }
        dispatcher.doUpload(param);
    }

    public void onFail(EDUUploadException exception) {
        EDUUploadMaster.getInstance().onFail(bean, exception);
    }
}
