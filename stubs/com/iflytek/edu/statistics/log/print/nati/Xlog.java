/*
 * Stand-in for the native xlog writer that the log printer loads by this class name (its native
 * library cannot be had here). It does the writer's job in Java: each open instance appends its
 * lines, as plain text, to <logDir>/<namePrefix>_<yyyyMMdd>.xlog, starting a new file
 * (<namePrefix>_<yyyyMMdd>_<n>.xlog) once one reaches the maximum size; lines below the instance's
 * level are dropped. There is no mmap cache, no compression and no encryption: the public key is
 * accepted and not used, and every line is on disk when the call returns.
 */
package com.iflytek.edu.statistics.log.print.nati;

import com.iflytek.edu.apm.center.collect.logprinter.ILogPrinterInner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Xlog implements ILogPrinterInner.IXlog {

    private static final String[] LEVELS = {"V", "D", "I", "W", "E"};
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<Long, Instance> INSTANCES = new ConcurrentHashMap<>();

    private static final class Instance {
        final int level;
        final String logDir;
        final String namePrefix;
        volatile long maxFileSize = Long.MAX_VALUE;

        Instance(int level, String logDir, String namePrefix) {
            this.level = level;
            this.logDir = logDir;
            this.namePrefix = namePrefix;
        }
    }

    @Override
    public long openLogInstance(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays, String pubKey) {
        for (Map.Entry<Long, Instance> entry : INSTANCES.entrySet()) {
            if (entry.getValue().namePrefix.equals(namePrefix)) {
                return entry.getKey();
            }
        }
        long id = NEXT_ID.getAndIncrement();
        INSTANCES.put(id, new Instance(level, logDir, namePrefix));
        new File(logDir).mkdirs();
        return id;
    }

    @Override
    public void setMaxFileSize(long instId, long size) {
        Instance instance = INSTANCES.get(instId);
        if (instance != null && size > 0) {
            instance.maxFileSize = size;
        }
    }

    @Override
    public void setConsoleLogOpen(long instId, boolean open) {
    }

    @Override
    public void logV(long instId, String tag, String fileName, String funcName, int line, int pid, long tid, long mainTid, String msg) {
        write(instId, 0, tag, fileName, funcName, line, pid, tid, msg);
    }

    @Override
    public void logD(long instId, String tag, String fileName, String funcName, int line, int pid, long tid, long mainTid, String msg) {
        write(instId, 1, tag, fileName, funcName, line, pid, tid, msg);
    }

    @Override
    public void logI(long instId, String tag, String fileName, String funcName, int line, int pid, long tid, long mainTid, String msg) {
        write(instId, 2, tag, fileName, funcName, line, pid, tid, msg);
    }

    @Override
    public void logW(long instId, String tag, String fileName, String funcName, int line, int pid, long tid, long mainTid, String msg) {
        write(instId, 3, tag, fileName, funcName, line, pid, tid, msg);
    }

    @Override
    public void logE(long instId, String tag, String fileName, String funcName, int line, int pid, long tid, long mainTid, String msg) {
        write(instId, 4, tag, fileName, funcName, line, pid, tid, msg);
    }

    @Override
    public void appenderFlush(long instId, boolean sync) {
        // Every line is written and closed at once, so there is nothing left to flush.
    }

    @Override
    public void releaseXlogInstance(String namePrefix) {
        INSTANCES.values().removeIf(instance -> instance.namePrefix.equals(namePrefix));
    }

    private static void write(long instId, int level, String tag, String fileName, String funcName, int line,
                              int pid, long tid, String msg) {
        Instance instance = INSTANCES.get(instId);
        if (instance == null || level < instance.level) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String text = "[" + LEVELS[level] + "][" + time + "][" + pid + ", " + tid + "][" + tag + "]["
                + fileName + ", " + funcName + ", " + line + "]" + msg;
        synchronized (instance) {
            try (OutputStream out = new FileOutputStream(currentFile(instance), true)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                System.err.println("Xlog stand-in: " + e);
            }
        }
    }

    private static File currentFile(Instance instance) {
        String base = instance.namePrefix + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File file = new File(instance.logDir, base + ".xlog");
        for (int n = 1; file.length() >= instance.maxFileSize; n++) {
            file = new File(instance.logDir, base + "_" + n + ".xlog");
        }
        return file;
    }
}
