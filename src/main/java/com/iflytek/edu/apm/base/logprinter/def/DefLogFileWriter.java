/*
 * Writes log records through an xlog object created by reflection from
 * AbsBasePrinter.XLOG_CLASS_NAME. init must succeed first, because it opens one log instance and
 * stores the returned id, and writeFile, flush and release all pass that id back to xlog. Each of
 * those three methods returns early, logging only a debug line, while the object is missing or the
 * id is 0. writeFile maps record levels 0 to 4 onto the matching xlog call. release frees the
 * instance by the file name prefix kept from init rather than by id.
 */
package com.iflytek.edu.apm.base.logprinter.def;

import android.text.TextUtils;

import com.iflytek.edu.apm.base.logprinter.base.AbsBasePrinter;
import com.iflytek.edu.apm.center.collect.base.EDULogC;
import com.iflytek.edu.apm.base.utils.EDUReflectionUtil;
import com.iflytek.edu.apm.center.collect.logprinter.IEDULogPrinter;
import com.iflytek.edu.apm.center.collect.logprinter.ILogPrinterInner;
import com.iflytek.edu.apm.center.collect.logprinter.LogDataBean;

public class DefLogFileWriter implements IEDULogPrinter.ILogFileWriter {

    private static final String TAG = "DefLogFileWriter";
    /**
     * Stays null until init creates an object of the right type; once set, later init calls return
     * true without opening anything.
     */
    private ILogPrinterInner.IXlog mXlog;
    /**
     * Starts at -1, but isXlogInvalid treats only 0 as invalid, so before init it is the null
     * check on mXlog that blocks use.
     */
    private long mLogInstId = -1;
    /**
     * Kept only for release, which identifies the xlog instance by this prefix.
     */
    private String mNamePrefix;

    @Override
    public boolean init(String logFilePath, String fileNamePrefix, long singleFileMmapSize, String pubKey, int logLevel) {
        // A second init is a no-op that returns true, so the path, size, key and level given to it
        // are ignored.
        if (mXlog != null) {
            return true;
        }
        EDULogC.d(TAG, "init | xlog init");
        // A failed creation, or an object of the wrong type, returns false and leaves every field
        // unset, so later calls only log "invalid".
        Object object = EDUReflectionUtil.createInstance(AbsBasePrinter.XLOG_CLASS_NAME, null, null);
        if (!(object instanceof ILogPrinterInner.IXlog)) {
            EDULogC.d(TAG, "init | create xlog instance failed");
            return false;
        }
        mXlog = (ILogPrinterInner.IXlog) object;
        mNamePrefix = fileNamePrefix;
        // init returns true whatever id comes back here; an id of 0 is caught later by
        // isXlogInvalid.
        mLogInstId = mXlog.openLogInstance(logLevel, 0, "", logFilePath, fileNamePrefix, 0, pubKey);
        mXlog.setMaxFileSize(mLogInstId, singleFileMmapSize);
        mXlog.setConsoleLogOpen(mLogInstId, false);
        return true;
    }

    @Override
    public void writeFile(LogDataBean logDataBean) {
        if (isXlogInvalid()) {
            EDULogC.d(TAG, "writeFile | xlog invalid");
            return;
        }

        // 0-4: verbose, debug, info, warning, error
        switch (logDataBean.getLevel()) {
            case 0: {
                // All five branches pass the same fields, so getLogExtBean() must be non-null or
                // this line throws a NullPointerException.
                mXlog.logV(mLogInstId, logDataBean.getTag(), logDataBean.getLogExtBean().getFileName(), logDataBean.getLogExtBean().getMethodName(), 0, logDataBean.getLogExtBean().getPId(),
                        logDataBean.getLogExtBean().getThreadId(), logDataBean.getLogExtBean().getMainThreadId(), logDataBean.getMsg());
                break;
            }
            case 1: {
                mXlog.logD(mLogInstId, logDataBean.getTag(), logDataBean.getLogExtBean().getFileName(), logDataBean.getLogExtBean().getMethodName(), 0, logDataBean.getLogExtBean().getPId(),
                        logDataBean.getLogExtBean().getThreadId(), logDataBean.getLogExtBean().getMainThreadId(), logDataBean.getMsg());
                break;
            }
            case 2: {
                mXlog.logI(mLogInstId, logDataBean.getTag(), logDataBean.getLogExtBean().getFileName(), logDataBean.getLogExtBean().getMethodName(), 0, logDataBean.getLogExtBean().getPId(),
                        logDataBean.getLogExtBean().getThreadId(), logDataBean.getLogExtBean().getMainThreadId(), logDataBean.getMsg());
                break;
            }
            case 3: {
                mXlog.logW(mLogInstId, logDataBean.getTag(), logDataBean.getLogExtBean().getFileName(), logDataBean.getLogExtBean().getMethodName(), 0, logDataBean.getLogExtBean().getPId(),
                        logDataBean.getLogExtBean().getThreadId(), logDataBean.getLogExtBean().getMainThreadId(), logDataBean.getMsg());
                break;
            }
            case 4: {
                mXlog.logE(mLogInstId, logDataBean.getTag(), logDataBean.getLogExtBean().getFileName(), logDataBean.getLogExtBean().getMethodName(), 0, logDataBean.getLogExtBean().getPId(),
                        logDataBean.getLogExtBean().getThreadId(), logDataBean.getLogExtBean().getMainThreadId(), logDataBean.getMsg());
                break;
            }
            // Levels outside 0 to 4 are dropped with only a debug line.
            default: {
                EDULogC.d(TAG, "writeFile | default");
                break;
            }
        }

    }

    /**
     * The shared guard for writeFile, flush and release; it is true before a successful init and
     * when the opened id is 0.
     */
    private boolean isXlogInvalid() {
        if (mXlog == null || 0 == mLogInstId) {
            return true;
        }
        return false;
    }

    @Override
    public void flush(boolean sync) {
        if (isXlogInvalid()) {
            EDULogC.d(TAG, "flush | xlog invalid");
            return;
        }
        mXlog.appenderFlush(mLogInstId, sync);
    }

    @Override
    public void release() {
        // release also needs a non-empty prefix. It clears no fields, so mXlog stays set and a
        // later init returns true without reopening.
        if (isXlogInvalid() || TextUtils.isEmpty(mNamePrefix)) {
            EDULogC.d(TAG, "release | xlog invalid");
            return;
        }
        mXlog.releaseXlogInstance(mNamePrefix);
    }


}
