/*
 * Forwards a text log line, produced after a log file upload, to EDULogConfigManager as a runtime
 * log.
 */
package com.iflytek.edu.statistics.log.logprinter;

import com.iflytek.edu.apm.center.collect.logprinter.IEDULogPrinter;
import com.iflytek.edu.statistics.log.config.EDULogConfigManager;

import java.util.Map;

/**
 * 日志文件上传后的回流文本日志：作为运行日志（runtime）记录，立即上报的用等级1
 */
public class DefLogTextReporter implements IEDULogPrinter.ILogTextReporter {

    @Override
    public void uploadLog(String content, String url, String bizId, boolean reportImmediately, Map<String, String> extMap) {
        // Level 1 is used when reportImmediately is true and level 2 when it is false. The type is
        // always the fixed string "runtime".
        EDULogConfigManager.getInstance().postRuntimeLog(content, url, extMap, "runtime", bizId, reportImmediately ? 1 : 2);
    }
}
