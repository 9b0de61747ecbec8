/*
 * Wraps a byte array as an octet-stream OkHttp request body and reports the running count of bytes
 * written after each 8192-byte segment. The upload tasks turn that written/total pair into a
 * percentage.
 */
package com.iflytek.edu.upload.newer.net;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * 上传字节数组的请求体，写出时按块回调已写出的字节数
 */
public class ProgressRequestBody extends RequestBody {

    public interface ProgressListener {
        void onProgress(long written, long total);
    }

    private static final int SEGMENT = 8192;
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private final byte[] data;
    private final ProgressListener listener;

    /**
     * @param listener 可为 null
     */
    public ProgressRequestBody(byte[] data, ProgressListener listener) {
        // A null array becomes empty, so contentLength is 0, writeTo writes nothing and the
        // listener is never called.
        this.data = data == null ? new byte[0] : data;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return OCTET_STREAM;
    }

    @Override
    public long contentLength() {
        return data.length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        int written = 0;
        while (written < data.length) {
            // The last segment may be shorter. For example, 20000 bytes are written as 8192, 8192
            // and 3616, reporting 8192, 16384 and 20000.
            int count = Math.min(SEGMENT, data.length - written);
            sink.write(data, written, count);
            written += count;
            if (listener != null) {
                listener.onProgress(written, data.length);
            }
        }
    }
}
