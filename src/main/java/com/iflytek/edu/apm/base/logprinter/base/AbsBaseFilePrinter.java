/*
 * Base for file-backed log printers. printLog checks the printer mode, writer, folder, disk and
 * free space, then hands a LogDataBean to the file writer. triggerUpload runs on a "logPrinter"
 * worker: it flushes the writer and picks files old or large enough. It renames them with a
 * _report suffix and uploads them one at a time, waiting for each callback. On success it deletes
 * the file and sends a reflow text log. mFirstCheckedTimesMap records when each file path was
 * first seen; it is saved to SP under the prefix plus "fileCrtTime" and reloaded in init.
 * Subclasses supply the folder, name prefix, size threshold, deletion policy and deletion
 * reporting.
 */
package com.iflytek.edu.apm.base.logprinter.base;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.edu.apm.base.constant.EDULogBaseConstant;
import com.iflytek.edu.apm.base.logprinter.def.DefLogFileWriter;
import com.iflytek.edu.apm.base.utils.EDUDateUtil;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogFileUtils;
import com.iflytek.edu.apm.base.utils.EDULogSPUtils;
import com.iflytek.edu.apm.center.collect.base.EDULogC;
import com.iflytek.edu.apm.center.collect.logprinter.IEDULogPrinter;
import com.iflytek.edu.apm.center.collect.logprinter.ILogPrinterInner;
import com.iflytek.edu.apm.center.collect.logprinter.LogDataBean;
import com.iflytek.edu.apm.center.collect.logprinter.LogExtBean;
import com.iflytek.edu.apm.center.collect.logprinter.PrinterConfig;
import com.iflytek.edu.thread.EDUThreadManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class AbsBaseFilePrinter extends AbsBasePrinter implements ILogPrinterInner.IFilePrinter {

    /**
     * Stays null until set; printLog swaps in a DefLogFileWriter when it is still null, and
     * setLogFileWriter flushes and releases the previous one.
     */
    private IEDULogPrinter.ILogFileWriter mLogFileWriter;
    private IEDULogPrinter.ILogFileReporter mLogFileReporter;
    private IEDULogPrinter.ILogTextReporter mLogTextReporter;

    /**
     * Guards against two upload passes overlapping; every exit path of triggerUpload that set it
     * clears it again.
     */
    private AtomicBoolean mIsReporting = new AtomicBoolean(false);
    /**
     * Handshake flag between waitThread and notifyThread, always changed together with
     * mUploadFileLock by notifyThread.
     */
    private AtomicBoolean mNeedWait = new AtomicBoolean(false);
    private final Object mUploadFileLock = new Object();

    /**
     * Cached result of checkMemoryEnough, refreshed at most once a minute; 0 means never measured.
     */
    private long mLastMemoryMarkTime;
    private boolean mLastMemoryState;

    /**
     * -1 means no pass has finished yet, so the interval check in triggerUpload is skipped while
     * it is not positive.
     */
    private long mLastReportTime = -1;

    /**
     * Absolute file path mapped to the millisecond time it was first seen or renamed; feeds the
     * age test in getMatchFileList.
     */
    final ConcurrentHashMap<String, Long> mFirstCheckedTimesMap = new ConcurrentHashMap<>();

    @Override
    public boolean init(Context context, PrinterConfig printerConfig) {
        // Stored times are loaded after super.init whatever it returned, and its result is passed
        // back unchanged.
        boolean ret = super.init(context, printerConfig);
        loadFileFirstCheckedTime();
        return ret;
    }

    private void loadFileFirstCheckedTime() {
        // The key includes getFileNamePrefix so each subclass keeps its own record; the default ""
        // counts as nothing stored.
        final Object storedTimes = EDULogSPUtils.getSp(mContext, getFileNamePrefix() + "fileCrtTime", "");
        if (storedTimes instanceof String && !TextUtils.isEmpty(String.valueOf(storedTimes))) {
            try {
                Map<String, Long> map = new HashMap<>();
                JSONObject object = new JSONObject(String.valueOf(storedTimes));
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // optLong yields 0 for non-numeric values; such entries are kept but
                    // getMatchFileList treats values <= 0 as missing.
                    map.put(key, object.optLong(key));
                }
                // An empty JSON object leaves the current map as it is instead of clearing it.
                if (map.isEmpty()) {
                    return;
                }
                // The map is only replaced after the whole JSON parsed, so a parse error below
                // leaves the previous contents in place.
                mFirstCheckedTimesMap.clear();
                mFirstCheckedTimesMap.putAll(map);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            EDULog.d(TAG, "loadFileFirstCheckedTime | obj invalid");
        }
    }

    protected abstract String getFilePath();

    protected abstract String getFileNamePrefix();

    /**
     * Passed to the writer's init on every printLog call.
     */
    protected abstract long getFileSizeThreshold();

    /**
     * While this returns true, checkDiskSpaceEnough keeps deleting the oldest file in the folder.
     */
    protected abstract boolean shouldDeleteFile();

    /**
     * Receives the absolute path before the file is deleted.
     */
    protected abstract void reportDeleteFileLog(String deleteFile);

    @Override
    public void printLog(int priority, String tag, String msg, LogExtBean logExtBean) {
        // Drops the log when disableMod reports the configured printer mode excludes this
        // printer's mode.
        if (disableMod(mPrinterConfig.getPrinterMode(), getPrinterMode())) {
            EDULogC.d(TAG, "printLog | disable current mode");
            return;
        }

        // 当前使用的是默认日志实现，但xlog模块不存在
        if ((mLogFileWriter == null || mLogFileWriter instanceof DefLogFileWriter)
                && !isXlogModuleExist()) {
            EDULogC.d(TAG, "printLog | default logFileWriter module is not exist");
            return;
        }

        if (mLogFileWriter == null) {
            EDULogC.d(TAG, "printLog | logFileWriter is null, replace default");
            mLogFileWriter = new DefLogFileWriter();
        }

        if (!EDULogFileUtils.isFileExist(getFilePath())) {
            if (!EDULogFileUtils.createFolder(getFilePath())) {
                EDULogC.d(TAG, "printLog | logPath not exist and create folder failed");
                return;
            }
        }

        // check disk space before deal log
        checkDiskSpaceEnough();

        if (!checkMemoryEnough()) {
            EDULogC.d(TAG, "printLog | memory is not enough");
            return;
        }

        // The writer is initialised on every write with the current config, so key or level
        // changes reach it on the next call.
        final boolean ret = mLogFileWriter.init(
                getFilePath(), getFileNamePrefix(),
                getFileSizeThreshold(), mPrinterConfig.getPublicKey(),
                mPrinterConfig.getFileWriteLevel()
        );

        if (!ret) {
            EDULogC.d(TAG, "printLog | logFileWriter is init failed");
            return;
        }

        // Pads the message, e.g. "abc" becomes " abc\n", so each entry starts with a space and
        // ends its own line.
        msg = " " + msg + "\n";
        EDULogC.d(TAG, "writeFile | msg is " + msg);
        final LogDataBean logDataBean = new LogDataBean(priority, tag, msg, logExtBean);
        mLogFileWriter.writeFile(logDataBean);
    }

    /**
     * Recursive: each round deletes one oldest file and stops when shouldDeleteFile turns false,
     * no candidate remains or a delete fails.
     */
    protected void checkDiskSpaceEnough() {
        if (!shouldDeleteFile()) {
            return;
        }
        File f = getOldestFile(new File(getFilePath()));
        if (f == null) {
            return;
        }
        // 删除前上报，文件名仍可取到
        reportDeleteFileLog(f.getAbsolutePath());
        if (!f.delete()) {
            EDULogC.d(TAG, "checkDiskSpaceEnough | delete oldest file failed");
            return;
        }
        // Drops the time entry so the deleted path is not saved to SP again.
        mFirstCheckedTimesMap.remove(f.getAbsolutePath());
        // 继续判断是否需要删除文件
        checkDiskSpaceEnough();
    }

    /**
     * Considers every child not ending in MMAP_FILE_NAME, whatever its prefix; returns null for a
     * null or regular-file argument, and on equal times keeps the first one listed.
     */
    private File getOldestFile(final File file) {
        File oldest = null;
        if (file != null && !file.isFile()) {
            final File[] children = file.listFiles();
            if (children == null) {
                return null;
            }
            for (File f : children) {
                if (f.getName().endsWith(EDULogBaseConstant.MMAP_FILE_NAME)) {
                    continue;
                }
                if (oldest == null || oldest.lastModified() > f.lastModified()) {
                    oldest = f;
                }
            }
        }
        return oldest;
    }

    /**
     * isForce skips only the interval check; a pass already in progress still blocks a new one.
     */
    public void triggerUpload(final boolean isForce) {
        EDUThreadManager.getInstance()
                .getThreadRun("logPrinter", () -> {
                    if (mLogFileReporter == null) {
                        EDULogC.d(TAG, "printLog | logFileReporter is null");
                        return;
                    }

                    final long now = System.currentTimeMillis();
                    final long sinceLastReport = now - mLastReportTime;
                    // Example: interval 60000 ms, last pass finished 30000 ms ago, not forced:
                    // 30000 < 60000, so this call returns.
                    if (!isForce && mLastReportTime > 0 && sinceLastReport < mPrinterConfig.getTriggerReportInterval()) {
                        EDULogC.d(TAG, "triggerUpload | report interval is too short, "
                                + sinceLastReport + "<" + mPrinterConfig.getTriggerReportInterval());
                        return;
                    }

                    if (mIsReporting.get()) {
                        EDULogC.d(TAG, "triggerUpload | already report");
                        return;
                    }

                    mIsReporting.set(true);
                    if (!EDULogFileUtils.isFileExist(getFilePath())) {
                        EDULogC.d(TAG, "triggerUpload | filePath is not exist");
                        mIsReporting.set(false);
                        return;
                    }

                    if (mLogFileWriter != null) {
                        // Flushes buffered entries so the size and modification time checked below
                        // are current.
                        mLogFileWriter.flush(true);
                    }

                    List<File> matchFiles = getMatchFileList();
                    if (matchFiles == null || matchFiles.isEmpty()) {
                        EDULogC.d(TAG, "triggerUpload | No file was found that met the condition");
                        mIsReporting.set(false);
                        // Only the first empty pass starts the interval clock; later empty passes
                        // leave mLastReportTime as it was.
                        if (mLastReportTime < 0) {
                            mLastReportTime = System.currentTimeMillis();
                        }
                        return;
                    }

                    // rename origin file before report.
                    final List<File> files = renameFiles(matchFiles);

                    EDULogC.d(TAG, "triggerUpload | start, file size is " + files.size());
                    // Uploads run one after another; waitThread blocks up to about a second for
                    // the callback, after which the next upload starts anyway.
                    for (final File file : files) {
                        mLogFileReporter.uploadFile(file.getAbsolutePath(), file.getName(),
                                new IEDULogPrinter.ILogFileReportCallback() {
                                    @Override
                                    public void onSuccess(String logFilePath, String url) {
                                        // An empty url counts as failure, so the renamed file
                                        // stays on disk and is sent again on a later pass.
                                        if (TextUtils.isEmpty(url)) {
                                            EDULogC.d(TAG, "uploadFile onSuccess | result url is empty");
                                            onError(logFilePath);
                                            return;
                                        }
                                        // Sent before the delete so reportBackFlowLog can still
                                        // find the file and use its real name.
                                        reportBackFlowLog(logFilePath, url, false);
                                        // delete report file
                                        if (!EDULogFileUtils.deleteFile(logFilePath)) {
                                            EDULogC.d(TAG, "uploadFile onSuccess | delete file failed " + logFilePath);
                                        }
                                        mFirstCheckedTimesMap.remove(logFilePath);
                                        notifyThread();
                                    }

                                    @Override
                                    public void onError(String logFilePath) {
                                        EDULogC.d(TAG, "onError | uploadFile failed " + logFilePath);
                                        notifyThread();
                                    }
                                }
                        );
                        // control upLoad
                        waitThread();
                    }

                    EDULogC.d(TAG, "triggerUpload | finished");
                    mIsReporting.set(false);
                    // Marks the end of a full pass; the interval for the next unforced call counts
                    // from here.
                    mLastReportTime = System.currentTimeMillis();
                }

                );
    }

    /**
     * Returns the files to upload: already renamed ones as they are, others under their new
     * _report name.
     */
    private List<File> renameFiles(List<File> filesList) {
        final List<File> files = new ArrayList<>();
        if (filesList == null || filesList.isEmpty()) {
            return files;
        }
        for (File file : filesList) {
            // 已改名的文件（上次上传失败）直接再次上传
            if (file.getAbsolutePath().contains("_report.xlog")) {
                files.add(file);
                continue;
            }
            // Every ".xlog" in the absolute path is replaced, e.g. /logs/app_1.xlog becomes
            // /logs/app_1_report.xlog.
            final String newName = file.getAbsolutePath().replace(".xlog", "_report.xlog");
            File newFile = new File(newName);
            if (file.renameTo(newFile)) {
                mFirstCheckedTimesMap.remove(file.getAbsolutePath());
                // The renamed path is re-keyed with the current time and the old path's entry is
                // removed.
                mFirstCheckedTimesMap.put(newFile.getAbsolutePath(), System.currentTimeMillis());
                files.add(newFile);
            } else {
                EDULogC.d(TAG, "renameFiles | failed for " + file.getAbsolutePath());
            }
        }
        return files;
    }

    // file report callback success, start back flow msg.
    public void reportBackFlowLog(String logFilePath, String url, boolean isDeleteType) {
        if (mLogTextReporter == null) {
            EDULogC.d(TAG, "uploadFile onSuccess | mLogTextReporter is null");
            return;
        }

        final String pTag = isDeleteType ? "appPrintLogDeleteFile" : "appPrintLog";

        // Stays "default" when the file no longer exists.
        String fileName = "default";
        if (!EDULogFileUtils.isFileExist(logFilePath)) {
            EDULogC.d(TAG, "packReflowMsg | file exist " + logFilePath);
        } else {
            final File file = new File(logFilePath);
            fileName = file.getName();
        }

        final JSONObject jsonObject = new JSONObject();
        try {
            // Adds userId, taken from the device id, to the config's own ext map, so the change
            // persists and the same map is passed to uploadLog.
            if (mPrinterConfig.getExtMap() == null) {
                mPrinterConfig.setExtMap(new HashMap<>());
            }
            mPrinterConfig.getExtMap().put("userId", mPrinterConfig.getDeviceId());

            jsonObject.put("tag", pTag);
            jsonObject.put("fileName", fileName);
            jsonObject.put("userCategory", new JSONObject(mPrinterConfig.getExtMap()).toString());
        } catch (Exception e) {
            EDULogC.e(TAG, e.getMessage());
        }

        mLogTextReporter.uploadLog(
                jsonObject.toString(),
                url, mPrinterConfig.getBizId(),
                mPrinterConfig.isLogReflowTextReportImmediately(),
                mPrinterConfig.getExtMap()
        );
    }

    /**
     * Returns null when the folder is empty or cannot be listed, otherwise a list that may be
     * empty; only prefix-matching, non-mmap files are checked.
     */
    private List<File> getMatchFileList() {
        File logPath = new File(getFilePath());
        final File[] files = logPath.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }

        List<File> list = new ArrayList<>();
        for (File file : files) {
            if (file == null || TextUtils.isEmpty(file.getName())
                    || file.getName().endsWith(EDULogBaseConstant.MMAP_FILE_NAME)
                    || !file.getName().startsWith(getFileNamePrefix())) {
                continue;
            }
            // Uses the smaller of the stored time and lastModified, e.g. stored 09:00 and modified
            // 10:00 gives an age counted from 09:00.
            long createTime = file.lastModified();
            // 取map中存储的时间或者修改时间最小值
            final Long savedTime = mFirstCheckedTimesMap.get(file.getAbsolutePath());
            if (savedTime != null && savedTime > 0) {
                createTime = Math.min(savedTime, file.lastModified());
            } else {
                // A first sighting stores the current time, but this pass still measures age from
                // lastModified.
                mFirstCheckedTimesMap.put(file.getAbsolutePath(), System.currentTimeMillis());
            }

            EDULogC.d(TAG, "getMatchFileList | " + file.getName() + " minTime "
                    + EDUDateUtil.formatDataTime(createTime));
            // abs keeps the age positive even when a timestamp lies in the future.
            final long fileAge = Math.abs(createTime - System.currentTimeMillis());
            final boolean isOldEnough = fileAge > mPrinterConfig.getSingleFileReportTimeDiff();
            final boolean isLargeEnough = file.length() > mPrinterConfig.getSingleFileReportSize();
            // Either test suffices: with a 1 MB size and one hour limit, a 200 KB file two hours
            // old is selected.
            if (!isOldEnough && !isLargeEnough) {
                EDULogC.d(TAG, "getMatchFileList | " + file.getName()
                        + " Condition not satisfied time: "
                        + fileAge + "<=" + mPrinterConfig.getSingleFileReportTimeDiff()
                        + ",or fileSize: " + file.length() + "<=" + mPrinterConfig.getSingleFileReportSize());
                continue;
            }
            list.add(file);
        }
        // Saves the whole map after each scan, including the entries added above, so it outlives
        // the process.
        final JSONObject jsonObject = new JSONObject(mFirstCheckedTimesMap);
        EDULogSPUtils.setSP(mContext, getFileNamePrefix() + "fileCrtTime", jsonObject.toString());
        // 排除出来的文件会被上传成功后移除
        return list;
    }

    /**
     * On API 26 and up, reads the creation time through NIO and falls back to lastModified on any
     * error; below API 26 it uses lastModified.
     */
    private long getFileCreateTime(File file) {
        long resultTime;
        if (file != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                final BasicFileAttributes attributes =
                        Files.readAttributes(Paths.get(file.getAbsolutePath()), BasicFileAttributes.class);
                resultTime = attributes.creationTime().toMillis();
                EDULogC.d(TAG, "getFileCreateTime | create time "
                        + EDUDateUtil.formatDataTime(resultTime) + ","
                        + "lastModified " + EDUDateUtil.formatDataTime(file.lastModified()));
            } catch (Throwable e) {
                e.printStackTrace();
                resultTime = file.lastModified();
            }
        } else {
            resultTime = file.lastModified();
        }
        return resultTime;
    }

    /**
     * Sets the flag, then waits on the lock for at most about 1000 ms in total, looping over
     * spurious wakeups and leaving as soon as notifyThread clears the flag.
     */
    private void waitThread() {
        EDULogC.d(TAG, "waitThread called()");
        mNeedWait.set(true);
        try {
            synchronized (mUploadFileLock) {
                long startWaitTimeMs = System.currentTimeMillis();
                while (System.currentTimeMillis() < startWaitTimeMs + 1000) {
                    if (mNeedWait.get()) {
                        mUploadFileLock.wait(1000);
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the flag and wakes one waiting thread; called from both upload callbacks.
     */
    final void notifyThread() {
        EDULogC.d(TAG, "notifyThread called()");
        try {
            synchronized (mUploadFileLock) {
                mNeedWait.set(false);
                mUploadFileLock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogFileWriter(IEDULogPrinter.ILogFileWriter fileWriter) {
        if (mLogFileWriter != null) {
            EDULogC.d(TAG, "setLogFileWriter | flush and release last fileWriter");
            mLogFileWriter.flush(false);
            mLogFileWriter.release();
        }
        this.mLogFileWriter = fileWriter;
    }

    @Override
    public void setLogTextReporter(IEDULogPrinter.ILogTextReporter textReporter) {
        this.mLogTextReporter = textReporter;
    }

    @Override
    public void setLogFileReporter(IEDULogPrinter.ILogFileReporter fileReporter) {
        this.mLogFileReporter = fileReporter;
    }

    /**
     * 检查外部存储剩余空间是否超过2G，每分钟最多重新检查一次
     */
    boolean checkMemoryEnough() {
        final long now = System.currentTimeMillis();
        // The first call always measures because the mark time starts at 0; after that the cached
        // state is reused for 60000 ms.
        if (mLastMemoryMarkTime == 0 || now - mLastMemoryMarkTime > 60 * 1000) {
            long memorySize = Environment.getExternalStorageDirectory().getFreeSpace();
            // 2_147_483_648 bytes is 2 GiB; exactly that amount of free space counts as not
            // enough.
            mLastMemoryState = (memorySize > 2_147_483_648L);
            mLastMemoryMarkTime = now;
            if (!mLastMemoryState) {
                Log.w(TAG, "local memory is near full,free is " + memorySize);
            }
        }
        return mLastMemoryState;
    }
}
