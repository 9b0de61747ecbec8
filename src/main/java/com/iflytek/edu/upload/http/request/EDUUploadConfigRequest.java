/*
 * Request body for a token query made before uploading. It holds a list of per-file entries, each
 * naming one file's app id, business id, path, suffix, file name and object key. The list starts
 * empty, and its setter replaces it by reference. The entry getters return fields as set, except
 * getObjectKey, which maps null or empty to an empty string.
 */
package com.iflytek.edu.upload.http.request;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class EDUUploadConfigRequest {

    /**
     * Starts as an empty list, so the getter returns non-null unless a caller passes null to the
     * setter.
     */
    private List<EDUUploadConfigRequestBean> stsTokenQueryList = new ArrayList<>();

    public List<EDUUploadConfigRequestBean> getStsTokenQueryList() {
        return stsTokenQueryList;
    }

    public void setStsTokenQueryList(List<EDUUploadConfigRequestBean> stsTokenQueryList) {
        this.stsTokenQueryList = stsTokenQueryList;
    }

    /**
     * One file's entry. EDUUploadJSHandler fills appId, objectKey and suffix, plus either the
     * local path (OSSUpload) or a file name cut from the object key (OSSUpload_V2).
     */
    public static class EDUUploadConfigRequestBean {

        private String appId;
        private String fileBusinessId;
        private String path;
        private String fileSuffix;
        private String fileName;
        private String objectKey;

        /**
         * Null and empty both come back as "", so callers can concatenate or compare without a
         * null check.
         */
        public String getObjectKey() {
            return TextUtils.isEmpty(objectKey) ? "" : objectKey;
        }

        public void setObjectKey(String objectKey) {
            this.objectKey = objectKey;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getFileBusinessId() {
            return fileBusinessId;
        }

        public void setFileBusinessId(String fileBusinessId) {
            this.fileBusinessId = fileBusinessId;
        }

        public String getPath() {
            return path;
        }

        /**
         * Still used by initEduUploadParamsRequest in EDUUploadJSHandler to carry the local path;
         * OSSUpload_V2 puts the path on the upload input instead.
         */
        @Deprecated
        public void setPath(String path) {
            this.path = path;
        }

        public String getFileSuffix() {
            return fileSuffix;
        }

        public void setFileSuffix(String fileSuffix) {
            this.fileSuffix = fileSuffix;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }
}
