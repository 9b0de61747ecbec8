/*
 * Keeps a queue of JSON log records in a memory-mapped file. A fixed-size body region holds
 * records that each end with a two-byte separator, and a 30-byte region after it stores the body's
 * valid length as a 4-byte little-endian int. New records are appended at that length; when one
 * would not fit, whole records are removed from the front and the rest is shifted down. Uploads
 * work in two steps: readBatchData parses a prefix of whole records and remembers its byte length,
 * and deleteFirstBatch removes exactly that prefix once the upload is confirmed. init must run
 * before anything else.
 */
package com.iflytek.edu.log.agent.cache;

import android.text.TextUtils;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.agent.constant.EDULogConstant;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDULogMMapCacheHelper2 implements IEDULogMMapCacheHelper {
    private static final int CACHE_FILE_LENGTH = EDULogConstant.MAX_FILE_SIZE;
    private static final int CACHE_FILE_HEAD_LENGTH = 30;
    private static final int MAX_LOG_LENGTH = EDULogConstant.MAX_SINGLE_FILE_SIZE;
    private static final int MAX_BATCH_LENGTH = EDULogConstant.SINGLE_FILE_SIZE;

    MappedByteBuffer mbfHeader;
    MappedByteBuffer mbfBody;
    /**
     * Byte length of the prefix returned by the last successful readBatchData; zero or negative
     * means nothing is pending deletion.
     */
    private int mBatchLogLength = 0; // 已读取还没删除的数据长度记录

    /**
     * 文件格式
     * 前 1M 为文件内容，由分隔符分割，每一条日志以分隔符结尾
     * 其后 30 个字节用来存储文件长度
     */
    @Override
    public void init(String path) {
        // Both regions are mapped READ_WRITE, which grows the file to hold body plus header. The
        // mappings stay usable after try-with-resources closes the file and channel. If mapping
        // fails the buffers stay null, and addLogItemToCache, readBatchData and readFileLength
        // then return early or give empty results.
        try (RandomAccessFile randomFile = new RandomAccessFile(path, "rw");
             FileChannel fileChannel = randomFile.getChannel();) {
            mbfHeader = fileChannel.map(FileChannel.MapMode.READ_WRITE, CACHE_FILE_LENGTH, CACHE_FILE_HEAD_LENGTH);
            mbfBody = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, CACHE_FILE_LENGTH);

            mbfHeader.clear();
            mbfBody.clear();
        } catch (Exception e) {
            EDULog.printStackTrace(e);
        }
    }

    @Override
    public void addLogItemToCache(String cacheString) {
        if (mbfBody == null || TextUtils.isEmpty(cacheString)) {
            EDULog.d(TAG,"mbfBody == null || TextUtils.isEmpty(logContent) ");
            return;
        }
        try {
            // 追加分隔符
            byte[] strByte = unitByteArray(cacheString.getBytes(), EDULogConstant.SPLIT_KEY_ARR);

            EDULog.d(TAG,"put new log , length is :" + strByte.length + ",thread:" + Thread.currentThread().getId());

            // The separator is counted in the limit, so a record is dropped when its bytes plus
            // separator exceed MAX_LOG_LENGTH.
            if (strByte.length > MAX_LOG_LENGTH) {
                EDULog.d(TAG,"new log is too large , ignore !");
                return;
            }
            int currentLength = readFileLength();// 文件当前有效长度
            // Example: with 1000 of 1024 body bytes used, a 50-byte record gives needDelete 26, so
            // at least 26 bytes must be freed from the front.
            int needDelete = currentLength + strByte.length - CACHE_FILE_LENGTH;
            if (needDelete > 0) {
                // Scans forward from needDelete - 1 for the first separator, so the cut falls on a
                // record boundary at or past the bytes that must go.
                int pos = getMinSplitPosition(needDelete, true); // 已到达文件尾部，从第一条删除
                if (pos < 0) {
                    EDULog.d(TAG,"put new log error,file is full but not find split ");
                    cleanCache(); // 数据错乱
                    return;
                } else {
                    // pos is the separator's first byte, and adding 2 removes the separator too;
                    // e.g. a separator at 30 deletes bytes 0 to 31, a 32-byte prefix.
                    pos = pos + 2;
                    EDULog.d(TAG,"cache file is full ,delete length :" + pos);
                    deleteData(pos);// 删除这段内容
                    currentLength -= pos;
                    if (mBatchLogLength > 0) {
                        // The evicted bytes were part of the pending batch, so it shrinks by the
                        // same amount and still ends on the same record. If the whole batch was
                        // evicted the value drops to zero or below, and needDeleteBatch then
                        // reports nothing to delete.
                        mBatchLogLength -= pos; // 批量缓存的数据被删除，批量的起始位置应该向前移动
                    }
                }
            }

            mbfBody.position(currentLength);
            mbfBody.limit(CACHE_FILE_LENGTH);
            // Writing before saveFileLength means the stored length only ever advances over bytes
            // that are already written.
            mbfBody.put(strByte, 0, strByte.length);// 追加写入，不需要更新读指针，读取时会重置
            saveFileLength(currentLength + strByte.length);
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
        }
    }

    @Override
    public String readAllData() {
        // Returns an empty string; this helper hands out data only through readBatchData.
        return "";
    }


    @Override
    public String readDataWithBatch() {
        return "";
    }


    @Override
    public JSONArray readBatchData() {
        if (mbfBody == null) {
            return new JSONArray();
        }
        int currentLength = readFileLength();// 文件当前有效长度
        if (currentLength <= 0) {
            return new JSONArray();
        }
        // Looks first for the last separator at or before the batch limit (capped by the valid
        // length), then falls back to the first one after it. The batch is therefore a run of
        // whole records close to MAX_BATCH_LENGTH bytes.
        int pos = getMinSplitPosition(Math.min(MAX_BATCH_LENGTH, currentLength), false);
        if (pos < 0) {
            return new JSONArray();
        }

        byte[] readBuf;
        // Includes the two separator bytes, so the batch ends on a record boundary and parseResult
        // sees the final separator.
        pos = pos + 2;

        EDULog.d(TAG,"batch logs length :" + pos);

        // 读取数据
        mbfBody.position(0);
        mbfBody.limit(CACHE_FILE_LENGTH);
        readBuf = new byte[pos];
        mbfBody.get(readBuf, 0, pos);
        JSONArray summaryResult = parseResult(readBuf);
        if (summaryResult.length() > 0) { // 解析数据成功
            // Only a batch that yielded at least one record is remembered; deleteFirstBatch later
            // removes exactly this many bytes.
            mBatchLogLength = pos; // 更新批量文本长度
            return summaryResult;
        } else { // 解析数据失败
            // 删除可能的错误数据
            pos = getMinSplitPosition(0, true);
            if (pos < 0) {
                cleanCache(); // 数据错乱
            } else {
                pos = pos + 2;
                EDULog.d(TAG,"get batch logs error,delete length:" + pos);
                deleteData(pos);// 删除这段内容
                // The length is saved right away here, since dropping unparseable data needs no
                // upload confirmation.
                saveFileLength(currentLength - pos);
                if (mBatchLogLength > 0) {
                    mBatchLogLength -= pos; // 批量缓存的数据被删除，批量的起始位置应该向前移动
                }
            }
        }
        // 解析失败，返回空数据，下次从后续内容开始读取
        return new JSONArray();
    }

    @Override
    public boolean needDeleteBatch() {
        // True only after a successful readBatchData whose prefix has not since been deleted or
        // fully evicted.
        return mBatchLogLength > 0;
    }

    @Override
    public void deleteFirstBatch() {
        int currentLength = readFileLength();// 文件当前有效长度
        int needDelete = mBatchLogLength;
        // A stored batch length larger than the valid data, or a length of zero after reset, makes
        // this a no-op, so deleteData never shifts past the data that exists.
        if (currentLength > 0 && needDelete > 0 && needDelete <= Math.min(CACHE_FILE_LENGTH, currentLength)) {
            EDULog.d(TAG,"delete batch logs length:" + needDelete);
            deleteData(needDelete);// 删除这段内容
            saveFileLength(currentLength - needDelete);
            mBatchLogLength = 0; // 批量缓存的数据被删除，批量的起始位置应该直接清空，会重新计算
        }
    }

    @Override
    public void destroy() {
        // Forgets the pending batch without deleting it, so those records are read again by the
        // next readBatchData.
        mBatchLogLength = 0;
        // 确保数据已经同步到文件
        mbfHeader.force();
        mbfBody.force();
    }

    @Override
    public void reset() {
        mbfHeader.clear();
        mbfBody.clear();
        // Zeroing the header sets the stored length to 0, which empties the cache. mBatchLogLength
        // is left as is.
        for(int i=0;i < mbfHeader.capacity();i++){
            mbfHeader.put((byte) 0);
        }
        for(int i=0;i < mbfBody.capacity();i++){
            mbfBody.put((byte) 0);
        }
    }

    /**
     * 执行删除操作，把后面的内容移动到文件开头
     */
    private void deleteData(int needDelete) {
        if (needDelete <= 0) {
            return;
        }
        mbfBody.limit(CACHE_FILE_LENGTH);// 需要还原读写指针。
        int i = 0;
        byte readByte;
        // 执行移动
        for (i = 0; i + needDelete < CACHE_FILE_LENGTH; i++) {
            mbfBody.position(i + needDelete);
            readByte = mbfBody.get();
            mbfBody.position(i);
            mbfBody.put(readByte);
        }
        EDULog.d(TAG,"move data end pos :" + i);
        // 剩下的字节清空
        for (; i < CACHE_FILE_LENGTH - 1; i++) {
            mbfBody.position(i);
            mbfBody.put((byte) 0);
        }
        EDULog.d(TAG,"fill zore end pos :" + i);
    }

    /**
     * 获取最小分隔符位置
     * isOnlyRight 为 false 时先从 position 向前查找，找不到再向后查找；为 true 时只向后查找
     */
    public synchronized int getMinSplitPosition(int position, boolean isOnlyRight) {
        // Returns the index of a separator's first byte, or -1 if none is found. The backward scan
        // checks pairs starting at position-1 down to index 1. The forward scan then checks pairs
        // from position-1 up to the second-to-last byte, so index 0 is reached only going forward.
        // Example: position 100 first checks bytes 99 and 100.
        if (mbfBody == null || position < 0) {
            return -1;
        }
        int i = 0;
        position = Math.max(1, Math.min(position, CACHE_FILE_LENGTH - 1));// 至少要从0、1两个下标开始扫描。防止因为内存错乱出现错误数据时导致越界的情况
        int pos;
        mbfBody.position(0);
        mbfBody.limit(CACHE_FILE_LENGTH);// 需要还原读写指针。
        byte[] split = new byte[2];
        try {
            if (!isOnlyRight) {
                // 从后到前逐个扫描字节
                for (i = 0; (pos = position - i - 1) > 0; i++) {
                    mbfBody.position(pos);
                    mbfBody.get(split, 0, 2);
                    if (split[0] == EDULogConstant.SPLIT_KEY_ARR[0] && split[1] == EDULogConstant.SPLIT_KEY_ARR[1]) {
                        // 找到了分隔符位置，
                        EDULog.d(TAG,"right to left,find pos:" + pos);
                        return pos;
                    }
                }
            }
            // 从前到后逐个扫描字节
            for (i = 0; (pos = position + i - 1) < CACHE_FILE_LENGTH - 1; i++) {
                mbfBody.position(pos);
                mbfBody.get(split, 0, 2);
                if (split[0] == EDULogConstant.SPLIT_KEY_ARR[0] && split[1] == EDULogConstant.SPLIT_KEY_ARR[1]) {
                    // 找到了分隔符位置
                    EDULog.d(TAG,"left to right,find pos:" + pos);
                    return pos;
                }
            }
        } catch (Throwable throwable) {
            EDULog.e(TAG, "获取分隔符异常：" + position + ",i:" + i);
            EDULog.printStackTrace(throwable);
            return -1;
        }
        return -1;
    }

    /**
     * 分析出可用数据
     */
    public static synchronized JSONArray parseResult(byte[] data) {
        // Splits data on the two-byte separator and parses each piece as a JSON object. Bytes
        // after the last separator are ignored, and pieces that are empty or fail to parse are
        // left out, e.g. A, sep, B, sep yields A and B.
        JSONArray summaryResult = new JSONArray();
        if (data == null || data.length == 0) {
            return summaryResult;
        }
        JSONObject singleObject;
        int startIndex = 0;
        // 识别分隔符数据，并且分割数据
        for (int i = 0; i < data.length - 1; i++) {
            if (data[i] == EDULogConstant.SPLIT_KEY_ARR[0] && data[i + 1] == EDULogConstant.SPLIT_KEY_ARR[1]) {
                // 发现分隔符数据
                singleObject = parseSingle(data, startIndex, i - startIndex);
                // A record that fails is skipped, so the records after it are still returned.
                if (singleObject != null && singleObject.length() != 0) {
                    summaryResult.put(singleObject);
                }
                // Moves i past the separator to the next record's first byte, which becomes
                // startIndex; the loop increment then resumes scanning from there.
                i = i + EDULogConstant.SPLIT_KEY_ARR.length;
                startIndex = i;
            }
        }
        return summaryResult;
    }

    /**
     * Returns null for an empty or unparseable record. Bytes are decoded with the platform default
     * charset, as getBytes encoded them. On a parse failure where the text contains '{',
     * everything before the first '{' byte is dropped and parsing is retried once.
     */
    private static synchronized JSONObject parseSingle(byte[] data, int start, int count) {
        if (data == null || data.length == 0) {
            return null;
        }
        if (count == 0) {
            return null;
        }
        byte[] record = new byte[count];
        String str = "";
        JSONObject singleObject = null;
        try {
            System.arraycopy(data, start, record, 0, count);
            str = new String(record);
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            singleObject = new JSONObject(str);
        } catch (Throwable error) {
            EDULog.d(TAG,"single log error byte data:" + hexString(data));
            EDULog.d(TAG,"single log error string:" + str);
            if (str.contains("{")) { // 数据混入脏数据，尝试恢复
                String ms = byteToStr(record);
                str = ms.substring(ms.indexOf("{"));
                try {
                    singleObject = new JSONObject(str);
                } catch (Throwable e) {
                    EDULog.printStackTrace(e);
                }
            } else {
                EDULog.printStackTrace(error);
            }
        }
        EDULog.d(TAG,"single log:" + str);
        return singleObject;
    }

    /**
     * 读取当前文件长度
     */
    public synchronized int readFileLength() {
        // clear() resets the position to 0, so the length is always read from the first 4 header
        // bytes; 0 is returned if the header is unmapped or the read fails.
        if (mbfHeader == null) {
            return 0;
        }
        int currentLength = 0;
        byte[] intByte;
        try {
            mbfHeader.clear();
            intByte = new byte[4];
            mbfHeader.get(intByte, 0, 4);
            currentLength = bytesToInt(intByte, 0);
            EDULog.d(TAG,"read current file length:" + currentLength + ",thread:" + Thread.currentThread().getId());
        }catch (Throwable t) {
            EDULog.printStackTrace(t);
        }
        return currentLength;
    }

    /**
     * 记录文件写入位置到缓存文件头部
     */
    public synchronized void saveFileLength(int currentLength) {
        if (mbfHeader == null || currentLength < 0) {
            return;
        }
        try {
            EDULog.d(TAG,"save current file length:" + currentLength + ",thread:" + Thread.currentThread().getId());
            mbfHeader.clear();
            // Example: length 300 is stored as bytes 0x2C, 0x01, 0, 0 at header offset 0.
            byte[] intByte = intToBytes(currentLength);
            mbfHeader.put(intByte, 0, intByte.length);
            // 确保数据已经同步到文件
            mbfHeader.force();
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
        }
    }

    /**
     * 清空缓存，目前只打印日志，不做处理
     */
    public synchronized void cleanCache() {
        // Callers return right after calling this, so on corrupt data the cache contents stay as
        // they are.
        EDULog.e(TAG, "clean Cache , but do nothing !!!!");
    }

    //把一个整数转换成byte数值 低位在前 高位在后
    private static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        b[3] = (byte) (n >> 24 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[0] = (byte) (n & 0xff);
        return b;
    }


    //把byte数值换成int
    private static int bytesToInt(byte[] b, int start) {
        // Inverse of intToBytes; masking with 0xff stops sign extension of byte values above 127.
        int i = b[start] & 0xff | (b[start + 1] & 0xff) << 8 | (b[start + 2] & 0xff) << 16 | (b[start + 3] & 0xff) << 24;
        return i;
    }

    // 数组合并
    private static byte[] unitByteArray(byte[] first, byte[] second) throws Throwable {
        // Used to append the separator bytes to a record's bytes.
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    //二进制格式化为字符串，用于日志打印
    public static String hexString(byte[] bStrings) {
        // Writes each byte as a signed decimal followed by a comma, e.g. {72, -1} gives "72,-1,".
        StringBuilder sb = new StringBuilder();
        for (byte bString : bStrings) {
            sb.append(bString);
            sb.append(",");
        }
        return sb.toString();
    }

    //byte转换为字符串
    public static String byteToStr(byte[] data) {
        try {
            // Decodes from the first '{' byte onward, or the whole array if there is none; returns
            // "" if decoding throws.
            int start = 0;
            for (int i = 0; i < data.length; i++) {
                if (data[i] == '{') {
                    start = i;
                    break;
                }
            }
            return new String(data, start, data.length - start);
        } catch (Exception e) {
            return "";
        }

    }
}
