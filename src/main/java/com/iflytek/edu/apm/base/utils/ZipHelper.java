/*
 * Compresses a file or directory tree into a zip archive. It writes first to a temporary file
 * beside the destination and renames it onto the destination only when every entry was written and
 * no cancel arrived. zip walks the top level and hands each item to innerZipFile, which recurses
 * through subdirectories and streams file contents into one shared ZipOutputStream. cancel may be
 * called from another thread. The volatile flag is polled between items and between buffer reads,
 * so a run stops at the next check rather than at once.
 */
package com.iflytek.edu.apm.base.utils;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {
    private static final String TAG = "ZipHelper";
    /**
     * Suffix of the temporary archive; the three-argument zip overwrites it, and the new value
     * stays for later calls on the same instance.
     */
    private String mTempSuffix = "temp";
    private volatile boolean mIsCancel = false;

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    public void cancel() {
        mIsCancel = true;
    }

    public String getTempSuffix() {
        return mTempSuffix;
    }

    /**
     * 压缩文件（文件夹）
     *
     * @param srcFileString 指定压缩文件(文件夹)路径
     * @param zipFileString 压缩包保存路径
     */
    public boolean zip(String srcFileString, String zipFileString) {
        EDULog.d(TAG, "zip | sourceDir = " + srcFileString + ", desZipFile = " + zipFileString);
        File srcFile = new File(srcFileString);
        if (!srcFile.exists()) {
            EDULog.e(TAG, "zip | " + srcFileString + ", not exist, so return false");
            return false;
        }

        // The flag is reset at the start of each run, so a cancel that arrives before this line
        // does not stop the run.
        mIsCancel = false;
        ZipOutputStream zipOutput = null;
        File tempDesFile = null;
        boolean zipResult = false;
        boolean isStepSuccess = true;
        boolean isZipSuccess = false;
        try {
            File desFile = new File(zipFileString);
            // A destination with no parent directory makes getParentFile return null; the
            // exception that follows is caught, and the method returns false.
            if (!desFile.getParentFile().exists()) {
                desFile.getParentFile().mkdirs();
            }
            if (desFile.exists()) {
                desFile.delete();
                EDULog.d(TAG, "zip |" + "zip file already exists, delete, file path = " + zipFileString);
            }

            String fileName = desFile.getName();
            EDULog.d(TAG, "zip | fileName = " + fileName);
            int pos = fileName.lastIndexOf(".");
            // The temp name replaces the last extension, so "out.zip" and "out" both become
            // "out.temp" in the same folder.
            String name = pos < 0 ? fileName : fileName.substring(0, pos);

            tempDesFile = new File(desFile.getParentFile().getAbsolutePath() + "/" + name + "." + mTempSuffix);
            EDULog.d(TAG, "zip | tempDesPath = " + tempDesFile.getAbsolutePath());

            zipOutput = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempDesFile), DEFAULT_BUFFER_SIZE));

            if (srcFile.isFile()) {
                isStepSuccess = innerZipFile(srcFile, "", zipOutput);
            } else {
                // For a directory source its children are added with an empty path, so the source
                // folder's own name never appears: a folder holding b.txt and c/d.txt yields
                // entries "b.txt" and "c/d.txt".
                File[] items = srcFile.listFiles();
                for (int i = 0; items != null && !mIsCancel && isStepSuccess && i < items.length; ++i) {
                    isStepSuccess = innerZipFile(items[i], "", zipOutput);
                }
            }

            // The archive is finished before the rename, so a failed close is not reported as
            // success. A cancelled run or a failed item leaves no archive.
            zipOutput.close();
            zipResult = !mIsCancel && isStepSuccess;
            if (zipResult) {
                isZipSuccess = tempDesFile.renameTo(desFile);
                EDULog.d(TAG, "zip | zip success, rename result = " + isZipSuccess);
            }
            isZipSuccess = zipResult && isZipSuccess;

            EDULog.d(TAG, "zip | isStepSuccess = " + isStepSuccess + ", mIsCancel = " + mIsCancel + ", zipResult = " + zipResult + ", isZipSuccess = " + isZipSuccess);

            return isZipSuccess;
        } catch (Exception e) {
            EDULog.e(TAG, "[zip]", e);
            return false;
        } finally {
            if (zipOutput != null) {
                try {
                    // After the explicit close above this close does nothing; it matters when an
                    // exception skipped that close.
                    zipOutput.close();
                } catch (IOException ignore) {
                }
            }

            // Deletes the partial archive when the run was cancelled, an item failed or it threw
            // before the check. Once the rename has been tried, the temp file is left in place.
            if (!zipResult && tempDesFile != null && tempDesFile.isFile() && tempDesFile.exists()) {
                tempDesFile.delete();
                EDULog.d(TAG, "zip | zip failed, so delete temp file");
            }
        }
    }

    public boolean zip(String sourceDir, String desZipFile, String tempSuffix) {
        if (!TextUtils.isEmpty(tempSuffix)) {
            mTempSuffix = tempSuffix;
        }
        EDULog.d(TAG, "zip | mTempSuffix = " + mTempSuffix);
        return zip(sourceDir, desZipFile);
    }

    private boolean innerZipFile(File file, String path, ZipOutputStream zipOutStream) {
        if (file.isDirectory()) {
            //取出文件夹中的文件(或子文件夹)
            File[] items = file.listFiles();
            for (int i = 0; items != null && !mIsCancel && i < items.length; ++i) {
                if (!innerZipFile(items[i], path + file.getName() + "/", zipOutStream)) {
                    return false;
                }
            }
            // An empty directory adds no entry of its own, so it does not appear in the archive.
            return !mIsCancel;
        } else {
            //创建zip实体,并添加进压缩包
            InputStream fis = null;
            try {
                fis = new FileInputStream(file);
                ZipEntry zipEntry = new ZipEntry(path + file.getName());
                // Each entry name is the path prefix built by the recursion plus the file name,
                // with "/" as separator.
                zipOutStream.putNextEntry(zipEntry);

                //读取待压缩的文件并写进压缩包里
                int len = DEFAULT_BUFFER_SIZE;
                byte[] cache = new byte[len];
                // Cancel is checked before each read, so a large file stops mid-entry; the entry
                // is still closed and false is returned.
                while (!mIsCancel && (len = fis.read(cache)) != -1) {
                    zipOutStream.write(cache, 0, len);
                }
                zipOutStream.closeEntry();

                return !mIsCancel;
            } catch (IOException e) {
                EDULog.e(TAG, "[innerZipFile]", e);
                return false;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

}
