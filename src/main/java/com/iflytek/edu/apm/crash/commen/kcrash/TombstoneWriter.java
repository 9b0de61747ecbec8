/*
 * Builds tombstone text and stores it. Crash handlers join header with one or more section strings
 * and pass the result to report, which calls write and then the callback. Files go to the KCrash
 * log directory with names made unique by time, pid and a sequence number. When writing fails, the
 * text itself goes to the callback as emergency, so TombstoneParser.parse can read it either way.
 */
package com.iflytek.edu.apm.crash.commen.kcrash;

import android.content.Context;
import android.os.Build;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDUProcessUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 生成 tombstone 文本并写入 {@link KCrash#getLogDir()}，格式即 {@link TombstoneParser} 读取的格式：
 * <pre>
 * Crash type: 'java'
 * Crash time: '...'
 * pid: 12, tid: 34, name: worker  &gt;&gt;&gt; com.example &lt;&lt;&lt;
 *
 * java stacktrace:
 * ...（多行，以空行结束）
 * </pre>
 */
final class TombstoneWriter {
    private static final String TAG = "KCrash";
    /**
     * A process-wide counter, so two tombstones from one pid in the same millisecond still get
     * distinct names ending _1 and _2.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private TombstoneWriter() {
    }

    /**
     * 公共头部：崩溃类型、时间、应用与设备信息、进程/线程行（后接一个空行）。
     */
    static String header(Context context, String crashType, int pid, int tid, String threadName) {
        // With no context the package is empty and the process name falls back to it. The same
        // fallback applies when the lookup returns null.
        String pkg = context == null ? "" : context.getPackageName();
        String pname = context == null ? null : EDUProcessUtil.getCurrentProcessName(context);
        if (pname == null) {
            pname = pkg;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n");
        sb.append("Tombstone maker: 'KCrash'\n");
        sb.append("Crash type: '").append(crashType).append("'\n");
        sb.append("Crash time: '").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date())).append("'\n");
        sb.append("App ID: '").append(pkg).append("'\n");
        sb.append("API level: '").append(Build.VERSION.SDK_INT).append("'\n");
        sb.append("OS version: '").append(Build.VERSION.RELEASE).append("'\n");
        sb.append("Manufacturer: '").append(Build.MANUFACTURER).append("'\n");
        sb.append("Brand: '").append(Build.BRAND).append("'\n");
        sb.append("Model: '").append(Build.MODEL).append("'\n");
        sb.append("Build fingerprint: '").append(Build.FINGERPRINT).append("'\n");
        // The two spaces before >>> are where TombstoneParser's lazy name group stops. The
        // trailing blank line separates the header from the first section.
        sb.append("pid: ").append(pid).append(", tid: ").append(tid).append(", name: ").append(threadName)
                .append("  >>> ").append(pname).append(" <<<\n\n");
        return sb.toString();
    }

    /**
     * 一个以空行结束的段落，如 "java stacktrace:"。
     */
    static String section(String name, String body) {
        // Trimming drops the stack trace's trailing newline so that exactly one blank line closes
        // the section. A blank line left inside the body would end the section early when parsed.
        String text = body == null ? "" : body.trim();
        return name + ":\n" + text + "\n\n";
    }

    /**
     * 写入后回调 callback（可为 null）；写文件失败时把文本作为 emergency 交给回调。返回文件路径或 null。
     */
    static String report(String suffix, String content, ICrashCallback callback) {
        String path = write(suffix, content);
        if (callback != null) {
            // Exactly one of path and emergency is non-null.
            callback.onCrash(path, path == null ? content : null);
        }
        return path;
    }

    /**
     * 写入 tombstone_&lt;time&gt;_&lt;pid&gt;_&lt;seq&gt;&lt;suffix&gt;，失败返回 null。
     */
    static String write(String suffix, String content) {
        File dir = new File(KCrash.getLogDir());
        // A directory that cannot be created also yields null, which sends the text to the
        // callback as emergency.
        if (!dir.exists() && !dir.mkdirs()) {
            EDULog.e(TAG, "can not create log dir " + dir);
            return null;
        }
        File file = new File(dir, "tombstone_" + System.currentTimeMillis() + "_" + android.os.Process.myPid()
                + "_" + SEQ.incrementAndGet() + suffix);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return file.getAbsolutePath();
        } catch (Throwable t) {
            EDULog.e(TAG, "write tombstone failed", t);
            return null;
        }
    }
}
