package com.iflytek.edu.apm.crash.commen.kcrash;

/**
 * KCrash 捕获到崩溃/ANR 后的回调。
 */
public interface ICrashCallback {
    /**
     * @param logPath   写入 {@link KCrash#getLogDir()} 的 tombstone 文件路径，写文件失败时为 null
     * @param emergency 写文件失败时的 tombstone 文本，否则为 null
     */
    void onCrash(String logPath, String emergency);
}
