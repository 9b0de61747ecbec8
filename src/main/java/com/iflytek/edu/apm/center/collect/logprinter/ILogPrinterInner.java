/*
 * Internal printer contracts. IPrinter is the base each output implements: init with a Context and
 * PrinterConfig, then printLog per entry. IFilePrinter adds injected writer and reporters plus
 * triggerUpload, IConsolePrinter adds the console output, and IXlog is the native log interface
 * whose implementation is loaded by class name.
 */
package com.iflytek.edu.apm.center.collect.logprinter;

import android.content.Context;

/**
 * 打印器内部接口
 */
public interface ILogPrinterInner {

    interface IPrinter {
        boolean init(Context context, PrinterConfig printerConfig);

        /**
         * level uses the 0-4 scale of IEDULogPrinter, from verbose to error.
         */
        void printLog(int level, String tag, String msg, LogExtBean logExtBean);
    }

    /**
     * Writer, text reporter and file reporter arrive through setters, so implementations can be
     * swapped without changing the printer.
     */
    interface IFilePrinter extends IPrinter {
        void setLogFileWriter(IEDULogPrinter.ILogFileWriter fileWriter);

        void setLogTextReporter(IEDULogPrinter.ILogTextReporter textReporter);

        void setLogFileReporter(IEDULogPrinter.ILogFileReporter fileReporter);

        void triggerUpload();
    }

    interface IConsolePrinter extends IPrinter {
        /**
         * Takes an output such as DefConsolePrinter.
         */
        void setConsolePrinter(IEDULogPrinter.IConsolePrinter consolePrinter);
    }

    /**
     * xlog实例接口，实现类 com.iflytek.edu.statistics.log.print.nati.Xlog 按类名加载
     */
    interface IXlog {
        /**
         * Returns the instance ID that every other call except releaseXlogInstance takes as
         * instId.
         */
        long openLogInstance(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays, String pubKey);

        void setMaxFileSize(long instId, long size);

        void setConsoleLogOpen(long instId, boolean open);

        void logV(long instId, String tag, String fileName, String funcName, int line, int pid, long tid, long mainTid, String msg);

        void logD(long instId, String tag, String fileName, String funcName, int line, int pid, long tid, long mainTid, String msg);

        void logI(long instId, String tag, String fileName, String funcName, int line, int pid, long tid, long mainTid, String msg);

        void logW(long instId, String tag, String fileName, String funcName, int line, int pid, long tid, long mainTid, String msg);

        void logE(long instId, String tag, String fileName, String funcName, int line, int pid, long tid, long mainTid, String msg);

        void appenderFlush(long instId, boolean sync);

        /**
         * Releases by name prefix rather than by instId.
         */
        void releaseXlogInstance(String namePrefix);
    }
}
