/*
 * Mutable record of one uploaded slice: its chunk number, its context id and its length in bytes.
 */
package com.iflytek.edu.upload.newer.task.uploader.iFly.bean;

/**
 * 单个分片的上传结果
 */
public class EDUiFlySliceResult {
    private long chunkNo;
    private String contextId;
    private long length;

    public long getChunkNo() {
        return chunkNo;
    }

    public void setChunkNo(long chunkNo) {
        this.chunkNo = chunkNo;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
