/*
 * Reads, writes and clears a udid kept in three places: a SharedPreferences key reached through
 * PrefsHelper, a file under the app's own directory, and a file at the same relative path under
 * the shared external storage root. File reads return trimmed text, or null when the file is
 * absent or unreadable. File writes are skipped when FileChecker says the path is not ready, and
 * I/O errors are logged instead of thrown. syncWithFile is the one method that takes a
 * cross-process lock, and it writes only into an empty file. saveToSystem can hand its write to
 * AppThreads.
 */
package com.iflytek.elpmobile.apm.udid.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * udid的各级存储：SharedPreferences、应用目录下的文件（external）、外部存储根目录下各应用共享的文件（system/SD卡）
 */
public class UdidStore {

    /**
     * Holds the udid in use. KEY_GENERATED holds only the udid this device produced, and
     * clearCache resets this key but not that one.
     */
    private static final String KEY_UDID = "udid";
    private static final String KEY_GENERATED = "generated_udid";
    /**
     * The same relative path is appended to the app directory and to the external root, which
     * gives two separate files.
     */
    public static final String FILE = "/.ExampleSystemConfig/SPUDID";

    private static String appDataPath() {
        return StorageDirs.getAppDir() + FILE;
    }

    private static String sdCardPath() {
        return StorageDirs.getExternalRoot() + FILE;
    }

    /**
     * 业务方指定的udid，直接写入SP
     */
    public static void setUdid(String udid) {
        saveToSp(udid);
    }

    public static String readFromSp() {
        return PrefsHelper.getInstance().getString(KEY_UDID, null);
    }

    public static String readFromAppData() {
        return readFile(appDataPath());
    }

    public static String readFromSdCard() {
        return readFile(sdCardPath());
    }

    /**
     * 记录本机生成的udid
     */
    public static void markGenerated(String udid) {
        PrefsHelper.getInstance().putString(KEY_GENERATED, udid, false);
    }

    /**
     * 加文件锁（跨进程）后：传入的udid非空且文件里还没有udid时写入文件，再在锁内执行then
     */
    public static synchronized void syncWithFile(String path, String udid, Runnable then) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent directories are created. A failed mkdirs fails the call before any file
        // is opened, and so does a parent path that exists but is not a directory.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("can not create " + parent);
        }
        // The channel lock waits until no other process holds it. Because the method is also
        // synchronized, two threads of this process never ask for the same lock at once; that
        // would throw OverlappingFileLockException.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileLock lock = raf.getChannel().lock()) {
            // Only an empty file is written, so a udid that is already stored wins. For example, a
            // file holding "abc" keeps "abc" when udid is "xyz".
            if (!TextUtils.isEmpty(udid) && raf.length() == 0) {
                raf.write(udid.getBytes(StandardCharsets.UTF_8));
            }
            if (then != null) {
                // then runs while the lock is still held, so no other locking process can change
                // the file between this write and what then does.
                then.run();
            }
        }
    }

    /**
     * 清空SP和两个文件中的udid，然后执行done
     */
    public static void clearCache(Runnable done) {
        // Only KEY_UDID is reset here; the generated udid stays in preferences.
        PrefsHelper.getInstance().putString(KEY_UDID, null, true);
        // The files are emptied, not deleted. A later syncWithFile therefore sees length zero and
        // writes again.
        writeFile(appDataPath(), "");
        writeFile(sdCardPath(), "");
        if (done != null) {
            done.run();
        }
    }

    public static void saveToSp(String udid) {
        PrefsHelper.getInstance().putString(KEY_UDID, udid, true);
    }

    public static void saveToExternal(String udid) {
        writeFile(appDataPath(), udid);
    }

    /**
     * 写入各应用共享的外部存储文件
     *
     * @param async true时在AppThreads上写入
     * @param done  写完后执行，可为null
     */
    public static void saveToSystem(String udid, boolean async, Runnable done) {
        Runnable write = () -> {
            writeFile(sdCardPath(), udid);
            if (done != null) {
                done.run();
            }
        };
        // With async true, both the write and done run later on AppThreads. The done callback is
        // the only point at which the file is known to be written.
        if (async) {
            AppThreads.post(write);
        } else {
            write.run();
        }
    }

    private static String readFile(String path) {
        File file = new File(path);
        // A missing path, or a path that is a directory, gives null rather than an exception.
        if (!file.isFile()) {
            return null;
        }
        try {
            // Trimming removes whitespace and newlines around the stored value. A file emptied by
            // clearCache reads back as an empty string, not null.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException | SecurityException e) {
            UdidLogger.error(e);
            return null;
        }
    }

    private static void writeFile(String path, String udid) {
        // When the path is not ready the write is dropped and nothing is logged.
        if (!FileChecker.isFileReady(path)) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // FileOutputStream truncates the file first, so afterwards it holds exactly this udid.
            out.write(udid.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            UdidLogger.error(e);
        }
    }
}
