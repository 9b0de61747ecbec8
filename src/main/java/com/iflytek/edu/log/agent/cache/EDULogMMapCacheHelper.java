/*
 * Keeps JSON log records in a memory-mapped file used as a ring buffer: a 32-byte header holds a
 * check value, a version, both capacities, and the start and length of live data; a 1 MiB body
 * holds UTF-8 records separated by the two SPLIT_KEY bytes and wraps at its end. Writes append at
 * start+length and evict the oldest whole records when space runs short. readDataWithBatch returns
 * up to about MAX_LOG_SIZE bytes as JSON array text and remembers that span in preStart/preLength.
 * deleteFirstBatch then moves the header start past that span, so reading must come before
 * deleting. init must run first; until then most methods return early or give "[]".
 */
package com.iflytek.edu.log.agent.cache;

import com.iflytek.edu.apm.base.utils.EDULog;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

public class EDULogMMapCacheHelper implements IEDULogMMapCacheHelper {

    /**
     * Stored at INDEX_VS; init upgrades any file whose stored version is lower.
     */
    private final static int VERSION_CODE = 1;// 从1开始
    /**
     * 切割标志KEY
     */
    private final static byte[] SPLIT_KEY = {5, 7};
    /**
     * 1024 << 8 = 262,144 bytes; this is the largest record accepted and the size that one read
     * batch is cut down to.
     */
    private final static int MAX_LOG_SIZE = 1024 << 8;
    /**
     * 校验值，用于检测文件类型
     */
    private final static long FILE_TYPE_CHECK_VALUE = 1085102596360827120L;
    private final static int INT_BYTES = 4;
    /**
     * Header layout in bytes: check value (long) at 0, version at 8, header cap at 12, body cap at
     * 16, start at 20, length at 24; CACHE_HEADER_CAP = 8 << 2 = 32 bytes are mapped.
     */
    private final static int CACHE_HEADER_SIZE = INT_BYTES << 1;
    private final static int CACHE_BODY_CAP = 1024 << 10;// 1M
    private final static int CACHE_HEADER_CAP = CACHE_HEADER_SIZE << 2;
    private final static int INDEX_FT = 0;// long
    private final static int INDEX_VS = INT_BYTES << 1;// int
    private final static int INDEX_HC = CACHE_HEADER_SIZE + INT_BYTES;// int
    private final static int INDEX_BC = CACHE_HEADER_SIZE + (INT_BYTES << 1);// int
    private final static int INDEX_STA = CACHE_HEADER_SIZE + CACHE_HEADER_SIZE + INT_BYTES;// int,下次获取的正文if(pCacheLen>0)起始索引
    private final static int INDEX_LEN = CACHE_HEADER_SIZE + (CACHE_HEADER_SIZE + (INT_BYTES << 1));// int,下次获取的正文if(pCacheLen>0)长度
    MappedByteBuffer mbfHeader;
    MappedByteBuffer mbfBody;
    /**
     * Span of the last batch handed out, kept only in memory; writeData shifts it when eviction
     * drops the bytes at its front.
     */
    private int preStart = 0, preLength = 0;

    @Override
    public String readDataWithBatch() {
        if (mbfBody == null) {
            return "[]";
        }
        int start = mbfHeader.getInt(INDEX_STA);
        int len = mbfHeader.getInt(INDEX_LEN);
        // The search runs backward from start + MAX_LOG_SIZE (wrapped) for a separator, so the
        // batch ends on a record boundary; e.g. start 1,000,000 begins the search at 213,568.
        if (len > MAX_LOG_SIZE) {
            int end = positionSplitKey(start + MAX_LOG_SIZE, true);
            len = calcLen(start, end);
        }
        preStart = start;
        preLength = len;
        if (len > 0 && len < 8) {
            throw new RuntimeException();
        }
        return bodyCycledGet2String(start, len);
    }

    @Override
    public void init(String filePath) {
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(filePath, "rw")) {
            try (FileChannel fileChannel = randomAccessFile.getChannel()) {
                // The header is mapped at file offset 0 and the body right after it at offset 32;
                // the mappings are kept and used after the channel and the file are closed.
                this.mbfHeader = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, CACHE_HEADER_CAP);
                this.mbfBody = fileChannel.map(FileChannel.MapMode.READ_WRITE, CACHE_HEADER_CAP, CACHE_BODY_CAP);
                this.mbfHeader.clear();
                this.mbfBody.clear();
                //init
                if (mbfHeader.getLong(INDEX_FT) != FILE_TYPE_CHECK_VALUE) {
                    reset();
                }
                // reset leaves both positions at their ends; clearing again puts the header
                // position back at 0, which the relative puts in updateVersion021 need.
                mbfHeader.clear();
                mbfBody.clear();
                int vs = mbfHeader.getInt(INDEX_VS);
                if (vs < VERSION_CODE) {
                    updateVersion(vs, mbfHeader, mbfBody);
                }
            }
        } catch (Exception e) {
            EDULog.printStackTrace(e);
        }
    }

    @Override
    public void addLogItemToCache(String logItem) {
        writeData(logItem.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public JSONArray readBatchData() {
        try {
            return new JSONArray(readDataWithBatch());
        } catch (Exception e) {
            EDULog.printStackTrace(e);
            return null;
        }
    }

    @Override
    public boolean needDeleteBatch() {
        // True only after a non-empty batch read, which is the condition under which
        // deleteFirstBatch changes the header.
        return preLength > 0;
    }

    @Override
    public String readAllData() {
        // Returns every stored record but leaves preStart/preLength untouched, so a following
        // deleteFirstBatch does not remove this data.
        if (mbfBody == null) {
            return "[]";
        }
        int start = mbfHeader.getInt(INDEX_STA);
        int len = mbfHeader.getInt(INDEX_LEN);
        return bodyCycledGet2String(start, len);
    }

    @Override
    public void deleteFirstBatch() {
        if (preLength <= 0) {
            preLength = 0;
            return;
        }
        int start = mbfHeader.getInt(INDEX_STA);
        int len = mbfHeader.getInt(INDEX_LEN);
        if (preStart == start && preLength == len) {
            // The batch covered all live data: start moves past it and the length becomes 0.
            mbfHeader.putInt(INDEX_STA, bodyCycled(start, len));
            mbfHeader.putInt(INDEX_LEN, 0);
        } else if (preStart == start && preLength < len) {
            // Partial batch: a separator must follow the batch and a '{' must open the next
            // record; start then skips both. E.g. len 300,000 and preLength 262,000 give start +
            // 262,002 and len 37,998.
            if (mbfBody.get(bodyCycled(start, preLength)) != SPLIT_KEY[0]) {
                throw new RuntimeException();
            }
            preLength += SPLIT_KEY.length;
            if (mbfBody.get(bodyCycled(start, preLength)) != '{') {
                throw new RuntimeException();
            }
            mbfHeader.putInt(INDEX_STA, bodyCycled(start, preLength));
            mbfHeader.putInt(INDEX_LEN, len - preLength);
        }
    }

    @Override
    public void destroy() {
        if (mbfBody == null) {
            return;
        }
        // Writes dirty mapped pages back to the file so the cache survives a restart.
        mbfHeader.force();
        mbfBody.force();
    }

    private void updateVersion(int lastVersion, MappedByteBuffer headerBuffer, MappedByteBuffer bodyBuffer) {
        if (lastVersion == 0) {
            updateVersion021(headerBuffer, bodyBuffer);
        }
    }

    private void updateVersion021(MappedByteBuffer headerBuffer, MappedByteBuffer bodyBuffer) {
        // Relative puts from position 0 fill offsets 0 to 27 in the same order as the INDEX_
        // constants.
        headerBuffer.putLong(FILE_TYPE_CHECK_VALUE).putInt(VERSION_CODE).putInt(CACHE_HEADER_CAP)
                .putInt(CACHE_BODY_CAP)
                .putInt(0).putInt(0);
    }

    private int bodyEnd() {
        // First free body byte; e.g. start 1,048,000 and length 1,000 give 424.
        return (mbfHeader.getInt(INDEX_STA) + mbfHeader.getInt(INDEX_LEN)) % CACHE_BODY_CAP;
    }

    private int bodySize() {
        return mbfHeader.getInt(INDEX_LEN);
    }

    private int bodyRemainSize() {
        return CACHE_BODY_CAP - bodySize();
    }

    @Override
    public void reset() {
        if (mbfBody == null) {
            return;
        }
        mbfHeader.clear();
        mbfBody.clear();
        // Zeroes the whole header and body one byte at a time, which also erases the check value.
        for (int i = 0; i < mbfHeader.capacity(); i++) {
            mbfHeader.put((byte) 0);
        }
        for (int i = 0; i < mbfBody.capacity(); i++) {
            mbfBody.put((byte) 0);
        }
    }

    /**
     * @param bs log segment data
     */
    private void writeData(byte[] bs) {
        if (mbfBody == null || bs == null || bs.length == 0 || bs.length > MAX_LOG_SIZE) {
            System.out.println("无效数据：" + (bs == null ? "null" : bs.length));
            return;
        }
        int start = mbfHeader.getInt(INDEX_STA);
        int len = mbfHeader.getInt(INDEX_LEN);
        ByteBuffer byteBuffer;
        // A separator goes only between records, so a record written into an empty body starts
        // exactly at start.
        if (len > 0) {
            byteBuffer = ByteBuffer.allocate(SPLIT_KEY.length + bs.length);
            byteBuffer.put(SPLIT_KEY).put(bs);
        } else {
            byteBuffer = ByteBuffer.wrap(bs);
        }
        // For the allocated buffer, position() equals the bytes to write; for the wrapped buffer
        // it is 0, which skips eviction, and an empty body has the full 1 MiB free.
        if (byteBuffer.position() > bodyRemainSize()) {//体缓冲剩余空间不足，移除历史数据知道以满足写入条件
            // Skips forward by the needed byte count, finds the next separator and starts just
            // after it, dropping the oldest records whole; the pending batch span moves by the
            // same amount.
            int nStart = bodyCycled(start, byteBuffer.position());
            int nEnd = positionSplitKey(nStart);
            nStart = bodyCycled(nEnd, SPLIT_KEY.length);
            preLength -= calcLen(preStart, nStart);
            preStart = nStart;
            start = nStart;
        }
        // The write position comes from the header, which still holds the old start and length
        // because the header is updated only afterwards.
        int end = bodyCycledPut(byteBuffer.array());
        int newLen = calcLen(start, end);
        // Equal start and end after a write means the ring is exactly full, so the length is the
        // capacity, not 0.
        if (start == end) {
            newLen = CACHE_BODY_CAP;
        }
        if (mbfBody.get(start) != '{' || newLen < len / 2) {
            throw new RuntimeException();
        }
        // The header is updated only after the body write has passed both checks, so a thrown
        // exception leaves the previous start and length in place.
        mbfHeader.putInt(INDEX_STA, start);
        mbfHeader.putInt(INDEX_LEN, newLen);
    }

    private int bodyCycledPut(int pos, byte[] bs, int off, int len) {
        int end;
        // Bytes left before the body end; a record longer than that is split, with the rest
        // written from offset 0.
        int size = CACHE_BODY_CAP - pos;
        mbfBody.position(pos);
        if (size >= len) {
            mbfBody.put(bs, off, len);
        } else {
            mbfBody.put(bs, 0, size);
            bodyCycledPut(0, bs, size, bs.length - size);
        }
        end = (pos + bs.length) % CACHE_BODY_CAP;
        return end;
    }

    private int bodyCycledPut1(int pos, byte[] bs) {
        return bodyCycledPut(pos, bs, 0, bs.length);
    }

    private int bodyCycledPut(int pos, byte[] bs) {
        int end = pos;
        for (int i = 0; i < bs.length; i++) {
            end = (pos + i) % CACHE_BODY_CAP;
            mbfBody.put(end, bs[i]);
            end = end + 1;
        }
        end = end % CACHE_BODY_CAP;
        return end;
    }

    private int bodyCycledPut(byte[] bs) {
        int pos = bodyEnd();
        int end = bodyCycledPut1(pos, bs);
        return end;
    }

    private int bodyCycled(int i, int off) {
        return (i + off) % CACHE_BODY_CAP;
    }

    private int positionSplitKey(int curPos) {
        return positionSplitKey(curPos, false);
    }

    private int positionSplitKey(int curPos, boolean reverse) {
        int tmp;
        int start = -1;
        // Scans at most the whole body, forward or backward; adding CACHE_BODY_CAP keeps backward
        // indexes non-negative. Returns the index of the first separator byte, or -1 if none is
        // found.
        int n = reverse ? -1 : 1;
        for (int i = 0; i < CACHE_BODY_CAP; i++) {
            tmp = (n * i + curPos + CACHE_BODY_CAP) % CACHE_BODY_CAP;
            if (mbfBody.get(tmp) == SPLIT_KEY[0] && mbfBody.get((tmp + 1) % CACHE_BODY_CAP) == SPLIT_KEY[1]) {
                start = tmp;
                break;
            }
        }
        return start;
    }

    private int bodyCycledGet(byte[] bs, int pos) {
        int i = pos % CACHE_BODY_CAP;
        for (int j = 0; j < bs.length; j++) {
            bs[j] = mbfBody.get(i++);
            i = i % CACHE_BODY_CAP;
        }
        return i;
    }

    private String bodyCycledGet2String(int pos, int len) {
        // Turns stored bytes into JSON array text, e.g. {"a":1} [5,7] {"b":2} becomes
        // [{"a":1},{"b":2}]. Each byte is appended as one char, then the text is read back as
        // UTF-8, the charset the records were written in.
        if ((len > 0 && len < 10) || (mbfBody.get(pos % CACHE_BODY_CAP) == '}')) {
            throw new RuntimeException();
        }
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (int i = 0; i < len; i++) {
            byte b;
            int idx = (pos + i) % CACHE_BODY_CAP;
            int pre = (idx - 1 + CACHE_BODY_CAP) % CACHE_BODY_CAP;
            int next = (idx + 1) % CACHE_BODY_CAP;
            b = mbfBody.get(idx);
            if (b == SPLIT_KEY[0] && mbfBody.get(next) == SPLIT_KEY[1]) {
                // first split byte is dropped, the second one becomes the separator
            } else if (b == SPLIT_KEY[1] && mbfBody.get(pre) == SPLIT_KEY[0]) {
                builder.append(',');
            } else {
                builder.append((char) (b & 0xff));
            }
        }
        builder.append(']');
        return new String(builder.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private int calcLen(int start, int end) {
        // Ring distance from start to end; e.g. start 1,048,000 and end 500 give 1,048,576 -
        // 1,047,500 = 1,076.
        if (end >= start) {
            return end - start;
        } else {
            return CACHE_BODY_CAP - (start - end);
        }
    }
}
