/*
 * One-method check that tells whether a given upload configuration is still usable.
 */
package com.iflytek.edu.upload.newer.IIterfaces;

import com.iflytek.edu.upload.bean.EDUInUploadClientParam;

/**
 * 判断已有上传配置（token）是否仍然可用
 */
public interface IEDUTokenValidChecker {
    boolean isValid(EDUInUploadClientParam param);
}
