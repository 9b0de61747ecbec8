/*
 * Passes each log line to three printers (console, log file and recent-log file), along with the
 * caller's location, the process id and thread ids. init fills a missing device id from the
 * supporter and always initialises the console printer. It initialises each file printer only when
 * that printer's bit is set in the printer mode. Each log call then goes to whichever printers
 * finished init, and triggerUpload reaches only the log-file printer.
 */
package com.iflytek.edu.apm.base.logprinter;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.logprinter.printer.ConsolePrinter;
import com.iflytek.edu.apm.base.logprinter.printer.LogFilePrinter;
import com.iflytek.edu.apm.base.logprinter.printer.RecentFilePrinter;
import com.iflytek.edu.apm.center.collect.logprinter.IEDULogPrinter;
import com.iflytek.edu.apm.center.collect.logprinter.LogExtBean;
import com.iflytek.edu.apm.center.collect.logprinter.PrinterConfig;

/**
 * 业务日志打印器：把每条日志交给控制台、日志文件、最新日志文件三个打印器，各自按配置模式决定是否输出
 */
public class EDULogPrinter implements IEDULogPrinter {

    /**
     * ConsolePrinter从该下标读取调用方堆栈
     */
    private static final int CALLER_INDEX = 7;

    private final ConsolePrinter mConsolePrinter = new ConsolePrinter();
    private final LogFilePrinter mLogFilePrinter = new LogFilePrinter();
    private final RecentFilePrinter mRecentFilePrinter = new RecentFilePrinter();

    private ILogPrintSupporter mLogPrintSupporter;

    /**
     * Both file printers get the same reporter; the console printer gets none.
     */
    public void setLogFileReporter(ILogFileReporter fileReporter) {
        mLogFilePrinter.setLogFileReporter(fileReporter);
        mRecentFilePrinter.setLogFileReporter(fileReporter);
    }

    public void setLogTextReporter(ILogTextReporter textReporter) {
        mLogFilePrinter.setLogTextReporter(textReporter);
        mRecentFilePrinter.setLogTextReporter(textReporter);
    }

    public void setLogPrintSupporter(ILogPrintSupporter supporter) {
        mLogPrintSupporter = supporter;
    }

    public void setConsolePrinter(IConsolePrinter consolePrinter) {
        mConsolePrinter.setConsolePrinter(consolePrinter);
    }

    public void setLogFileWriter(ILogFileWriter fileWriter) {
        mLogFilePrinter.setLogFileWriter(fileWriter);
    }

    public boolean init(Context context, PrinterConfig config) {
        if (context == null || !PrinterConfig.isValid(config)) {
            return false;
        }
        // The supporter must already be set for this fallback to apply, and a device id already in
        // the config takes precedence.
        if (TextUtils.isEmpty(config.getDeviceId()) && mLogPrintSupporter != null) {
            config.setDeviceId(mLogPrintSupporter.getDeviceId());
        }
        // ret starts from the console result and is ANDed with each enabled file printer. If the
        // console succeeds but an enabled log-file printer fails, init returns false, yet the
        // console still prints.
        boolean ret = mConsolePrinter.init(context, config);
        if ((config.getPrinterMode() & PrinterConfig.MODE_LOG_FILE) != 0) {
            ret &= mLogFilePrinter.init(context, config);
        }
        if ((config.getPrinterMode() & PrinterConfig.MODE_RECENT_FILE) != 0) {
            ret &= mRecentFilePrinter.init(context, config);
        }
        return ret;
    }

    @Override
    public void v(String tag, String msg) {
        // Levels run from 0 for verbose up to 4 for error.
        printLog(0, tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        printLog(1, tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        printLog(2, tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        printLog(3, tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        printLog(4, tag, msg);
    }

    @Override
    public void triggerUpload() {
        // Does nothing until the log-file printer is initialised; the recent-file printer is never
        // asked to upload.
        if (mLogFilePrinter.isInit()) {
            mLogFilePrinter.triggerUpload();
        }
    }

    private void printLog(int level, String tag, String msg) {
        // One ext bean is built per line and shared, so every printer sees the same caller and
        // thread data.
        LogExtBean extBean = createExtBean();
        if (mConsolePrinter.isInit()) {
            mConsolePrinter.printLog(level, tag, msg, extBean);
        }
        if (mLogFilePrinter.isInit()) {
            mLogFilePrinter.printLog(level, tag, msg, extBean);
        }
        if (mRecentFilePrinter.isInit()) {
            mRecentFilePrinter.printLog(level, tag, msg, extBean);
        }
    }

    /**
     * 调用方为本类之外的第一帧，放在下标CALLER_INDEX处
     */
    private LogExtBean createExtBean() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int caller = 0;
        // Skips the leading frames of this class (createExtBean, printLog and the level method),
        // so caller points at the first outside frame, such as the app's printer.i call.
        while (caller < stack.length && EDULogPrinter.class.getName().equals(stack[caller].getClassName())) {
            caller++;
        }
        // The copy is shifted so the first outside frame sits at CALLER_INDEX 7 and slots 0 to 6
        // stay null. For example, a 20-frame stack with 3 frames of this class gives an array of 7
        // + 17 = 24.
        StackTraceElement[] callerStack = new StackTraceElement[CALLER_INDEX + stack.length - caller];
        System.arraycopy(stack, caller, callerStack, CALLER_INDEX, stack.length - caller);
        // If every frame belongs to this class, element is null and the file and method names
        // become empty strings.
        StackTraceElement element = caller < stack.length ? stack[caller] : null;
        // Both the current thread's id and the main looper thread's id are recorded for the
        // printers.
        return new LogExtBean(element == null ? "" : element.getFileName(),
                element == null ? "" : element.getMethodName(),
                Process.myPid(), Thread.currentThread().getId(),
                Looper.getMainLooper().getThread().getId(), callerStack);
    }
}
