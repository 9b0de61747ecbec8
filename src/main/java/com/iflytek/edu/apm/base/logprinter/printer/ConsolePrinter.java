/*
 * Prints log records to the console. printLog skips the record when the configured mode disables
 * console output. When no printer was injected through setConsolePrinter, it falls back to
 * DefConsolePrinter. It then puts the caller's stack frame in front of the message, splits the
 * result into chunks that fit MAX_LENGTH with the tag prefix, and emits every chunk at the
 * record's level. The base init must run first, because printLog reads mPrinterConfig and TAG is
 * built from its biz id.
 */
package com.iflytek.edu.apm.base.logprinter.printer;

import android.content.Context;

import com.iflytek.edu.apm.base.logprinter.base.AbsBasePrinter;
import com.iflytek.edu.apm.base.logprinter.def.DefConsolePrinter;
import com.iflytek.edu.apm.center.collect.base.EDULogC;
import com.iflytek.edu.apm.center.collect.logprinter.IEDULogPrinter;
import com.iflytek.edu.apm.center.collect.logprinter.ILogPrinterInner;
import com.iflytek.edu.apm.center.collect.logprinter.LogExtBean;
import com.iflytek.edu.apm.center.collect.logprinter.PrinterConfig;

import java.util.ArrayList;
import java.util.List;

public class ConsolePrinter extends AbsBasePrinter implements ILogPrinterInner.IConsolePrinter {

    /**
     * Set by setConsolePrinter, or lazily to DefConsolePrinter on the first printed record; a
     * later setConsolePrinter call replaces the default.
     */
    private IEDULogPrinter.IConsolePrinter mConsolePrinter;

    @Override
    public boolean init(Context context, PrinterConfig printerConfig) {
        // The base init runs first because it provides the mPrinterConfig read on the next line;
        // the biz id in TAG tells instances apart.
        boolean init = super.init(context, printerConfig);
        TAG = "ConsolePrinter." + mPrinterConfig.getBizId();
        return init;
    }

    @Override
    public void printLog(int level, String tag, String msg, LogExtBean logExtBean) {
        // Compares the configured mode with MODE_CONSOLE; when disabled, nothing is printed and no
        // default printer is created.
        if (disableMod(mPrinterConfig.getPrinterMode(), getPrinterMode())) {
            EDULogC.d(TAG, "printLog | disable current mode");
            return;
        }

        if (mConsolePrinter == null) {
            // 初始化接口实现
            EDULogC.d(TAG, "printLog | mConsolePrinter is null, replace default logcatPrinter");
            mConsolePrinter = new DefConsolePrinter();
        }
        // logExtBean must be non-null. The stack prefix is added before splitting, so it counts
        // toward the length of the first chunk.
        String newMsg = appendStackInfo(msg, logExtBean.getStackTraceElements());
        List<String> msgList = splitMsg(tag, newMsg);
        // Chunks go out in order with the same tag and level, so a long message appears as
        // consecutive console lines.
        for (String logContent : msgList) {
            outputLogcat(level, tag, logContent);
        }
    }

    /**
     * 调用方所在的堆栈下标
     */
    private static final int CALLER_INDEX = 7;

    /**
     * 单条日志（含前缀）的最大长度
     */
    private static final int MAX_LENGTH = 4000;

    /**
     * The chunk size is MAX_LENGTH minus the prefix length. With tag "Net", the prefix "APM.Net"
     * is 7 chars and chunks are 3993. An 8000-char message gives two full chunks, then a tail of
     * substring(7986, 8000). The prefix must stay shorter than MAX_LENGTH.
     */
    public static List<String> splitMsg(String tag, String completeMsg) {
        String prefix = "APM" + "." + tag;
        int prefixLen = prefix.length();
        int completeMsgLen = completeMsg.length();
        List<String> msgList = new ArrayList<>();

        // An empty message still yields one empty chunk.
        int subCnt = completeMsgLen / (MAX_LENGTH - prefixLen);
        // An exact multiple gives no empty tail: with tag "Net", 3993 chars yield one full chunk
        // and remainder is false.
        boolean remainder = completeMsgLen == 0 || completeMsgLen % (MAX_LENGTH - prefixLen) != 0;
        for (int i = 0; i < subCnt; i++) {
            int start = i * (MAX_LENGTH - prefixLen);
            int end = (i + 1) * (MAX_LENGTH - prefixLen);
            msgList.add(completeMsg.substring(start, end));
        }
        if (remainder) {
            msgList.add(completeMsg.substring(subCnt * (MAX_LENGTH - prefixLen), completeMsgLen));
        }
        return msgList;
    }

    /**
     * Uses the same 0 to 4 level mapping as the file writer; any other level logs an error and
     * drops that chunk.
     */
    private void outputLogcat(int level, String tag, String msg) {
        // 0-4: verbose, debug, info, warning, error
        switch (level) {
            case 0:
                mConsolePrinter.v(tag, msg);
                break;
            case 1:
                mConsolePrinter.d(tag, msg);
                break;
            case 2:
                mConsolePrinter.i(tag, msg);
                break;
            case 3:
                mConsolePrinter.w(tag, msg);
                break;
            case 4:
                mConsolePrinter.e(tag, msg);
                break;
            default:
                EDULogC.e(TAG, "outputLogcat | level is invalid");
                break;
        }
    }

    private String appendStackInfo(String msg, StackTraceElement[] stackTraceElements) {
        // The frame at CALLER_INDEX (7) is taken as the caller. Shorter or null stacks leave the
        // message unchanged.
        if (stackTraceElements == null || stackTraceElements.length < CALLER_INDEX + 1) {
            return msg;
        }
        EDULogC.d(TAG, "appendStackInfo | stack info is valid");
        // Only this single frame is used; any deeper frames are ignored.
        StackTraceElement stackTraceElement = stackTraceElements[CALLER_INDEX];
        if (stackTraceElement == null) {
            EDULogC.d(TAG, "appendStackInfo | stackTraceElement is null");
            return msg;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("[(").append(stackTraceElement.getFileName()).append(":").append(stackTraceElement.getLineNumber()).append(")#")
                .append(stackTraceElement.getMethodName()).append("]")
                .append(msg);
        return builder.toString();
    }

    @Override
    public void setConsolePrinter(IEDULogPrinter.IConsolePrinter consolePrinter) {
        // Passing null here makes the next printLog restore DefConsolePrinter.
        this.mConsolePrinter = consolePrinter;
    }

    @Override
    protected int getPrinterMode() {
        return PrinterConfig.MODE_CONSOLE;
    }
}
