/*
 * Base for log printers. init stores the context and PrinterConfig and reports whether both are
 * present, and isInit repeats that check later. Subclasses supply getPrinterMode and printLog.
 * disableMod tests a printer's mode bit against the configured mask, and isXlogModuleExist checks
 * by reflection whether the xlog class can be loaded.
 */
package com.iflytek.edu.apm.base.logprinter.base;

import android.content.Context;

import com.iflytek.edu.apm.base.utils.EDUReflectionUtil;
import com.iflytek.edu.apm.center.collect.logprinter.ILogPrinterInner;
import com.iflytek.edu.apm.center.collect.logprinter.LogExtBean;
import com.iflytek.edu.apm.center.collect.logprinter.PrinterConfig;

/**
 * 打印器基类
 */
public abstract class AbsBasePrinter implements ILogPrinterInner.IPrinter {

    /**
     * xlog实现类，按类名加载
     */
    public static final String XLOG_CLASS_NAME = "com.iflytek.edu.statistics.log.print.nati.Xlog";

    /**
     * Subclasses may assign their own TAG for their log lines.
     */
    protected String TAG = "AbsBasePrinter";

    protected Context mContext;

    protected PrinterConfig mPrinterConfig;

    @Override
    public boolean init(Context context, PrinterConfig printerConfig) {
        mContext = context;
        mPrinterConfig = printerConfig;
        // Both fields are stored even when null, so after a failed init isInit also returns false.
        return context != null && printerConfig != null;
    }

    public boolean isInit() {
        return mContext != null && mPrinterConfig != null;
    }

    /**
     * 配置的模式中不包含本打印器的模式位时返回true
     */
    protected boolean disableMod(int configMode, int printerMode) {
        // Example: configMode 6 (console|file) with printerMode 8 gives 0, so the printer is
        // disabled; with printerMode 4 it gives 4, so it stays enabled.
        return (configMode & printerMode) == 0;
    }

    protected boolean isXlogModuleExist() {
        return EDUReflectionUtil.isClassExist(XLOG_CLASS_NAME);
    }

    protected abstract int getPrinterMode();

    @Override
    public abstract void printLog(int level, String tag, String msg, LogExtBean logExtBean);
}
