/*
 * Keeps log beans in one cache file as UTF-8 JSON lines. putNewData appends one serialized bean
 * and a newline at the end of the channel. getAfterExcludeData reads the whole file back into
 * beans. Neither method opens or closes the channel; the caller does that, typically on the path
 * from generateCachePath.
 */
package com.iflytek.edu.log.cache.helper;

import android.content.Context;

import com.iflytek.edu.apm.base.utils.EDUJsonUtil;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.log.storage.bean.EDULogSQLBean;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 缓存文件读写：每条日志一行JSON
 */
public class EDULogCacheHelper {

    private static final String TAG = "EDULogCacheHelper";
    private static final String CACHE_DIR = "log" + File.separator + "storage";
    private static final String CACHE_FILE = "edu_log_cache.log";

    /**
     * <cacheDir>/log/storage/edu_log_cache.log，目录不存在时创建
     */
    public static String generateCachePath(Context context) {
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        // A failed mkdirs is only logged and the path is still returned, so a later open of the
        // file may then fail.
        if (!dir.exists() && !dir.mkdirs()) {
            EDULog.e(TAG, "create cache dir failed");
        }
        return new File(dir, CACHE_FILE).getPath();
    }

    public static void putNewData(EDULogSQLBean bean, FileChannel channel) throws IOException {
        byte[] line = (EDUJsonUtil.toJsonString(bean) + "\n").getBytes(StandardCharsets.UTF_8);
        // Seeking to the current size before each write appends the line even after the channel
        // was read or repositioned.
        channel.position(channel.size());
        channel.write(ByteBuffer.wrap(line));
    }

    /**
     * 读出全部日志，跳过无法解析的行
     */
    public static List<EDULogSQLBean> getAfterExcludeData(FileChannel channel) throws IOException {
        // The whole file goes into one buffer sized by an int cast, so the file must stay below 2
        // GB.
        ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
        channel.position(0);
        // read may fill only part of the buffer, so the loop repeats until the buffer is full or
        // read returns nothing more.
        while (buffer.hasRemaining() && channel.read(buffer) > 0) {
            // 读满为止
        }
        List<EDULogSQLBean> list = new ArrayList<>();
        for (String line : new String(buffer.array(), StandardCharsets.UTF_8).split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                EDULogSQLBean bean = EDUJsonUtil.json2Bean(line, EDULogSQLBean.class);
                if (bean != null) {
                    list.add(bean);
                }
            } catch (Throwable e) {
                EDULog.e(TAG, "skip broken cache line");
            }
        }
        return list;
    }
}
