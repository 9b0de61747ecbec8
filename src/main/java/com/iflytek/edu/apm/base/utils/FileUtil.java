/*
 * Copies single files through NIO channels, zips a folder's direct children while leaving out the
 * mmap-suffixed file, and tests whether a directory can be written by creating and deleting a
 * probe file. Each method catches its own exceptions. Failure is reported by a false return, or
 * for compression by deleting the partial archive.
 */
package com.iflytek.edu.apm.base.utils;

import android.text.TextUtils;

import com.iflytek.edu.apm.base.constant.EDULogBaseConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    private static final String TAG = "FileUtil";

    private FileUtil() {}

    /**
     * NIO 方式复制文件
     *
     * @param srcPath
     * @param desPath
     */
    public static boolean copyNio(String srcPath, String desPath) {
        // The whole source length is written from position 0. The destination is truncated when
        // opened. Failures are printed and return false.
        try (FileInputStream fi = new FileInputStream(srcPath);
             FileOutputStream fo = new FileOutputStream(desPath);
        ) {
            fo.getChannel().transferFrom(fi.getChannel(), 0, fi.getChannel().size());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the direct children of path are considered, and each is stored under its name relative
     * to path.
     */
    public static void compressFolder(String path, String zipFile) {
        // 创建指定文件夹对象
        File folder = new File(path);
        // 获取该文件夹对应的文件列表
        File[] files = folder.listFiles();

        if (files == null || files.length == 0) {
            return;
        }
        // A folder that holds only the mmap file has nothing to archive, so no zip file is
        // created.
        if (files.length == 1) {
            if (files[0].getName().endsWith(EDULogBaseConstant.MMAP_FILE_NAME)) {
                return;
            }
        }

        // 开始压缩文件
        File archiveFile = new File(zipFile);
        // Missing parent directories are created first so the stream below can open the path.
        // Errors here are only printed; if the path still can't be opened, the catch below handles
        // it.
        if (!archiveFile.exists()) {
            try {
                if (archiveFile.getParentFile() != null) {
                    EDULog.d(TAG, "mkdirs: " + archiveFile.getParentFile().mkdirs());
                    EDULog.d(TAG, "createNewFile: " + archiveFile.createNewFile());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos);) {
            for (File file : files) {
                String fileName = file.getName();
                // The double negation means: skip a file whose name is non-empty and ends with the
                // mmap suffix. Every other file, including one with an empty name, is added.
                if (!(TextUtils.isEmpty(fileName) || !fileName.endsWith(EDULogBaseConstant.MMAP_FILE_NAME))) {
                    continue;
                }

                // 将要被压缩的文件名称
                String name = file.getAbsolutePath().substring(folder.getAbsolutePath().length() + 1);
                ZipEntry entry = new ZipEntry(name);
                zos.putNextEntry(entry);

                // 向压缩文件中输出数据
                try (FileInputStream fis = new FileInputStream(file)) {
                    int count;
                    byte[] buffer = new byte[1024];
                    // read returns -1 at end of stream, which ends the loop; each chunk holds at
                    // most 1024 bytes.
                    while ((count = fis.read(buffer)) >= 0) {
                        zos.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // 压缩失败时不留下不完整的压缩包
            archiveFile.delete();
        }
    }

    /**
     * 用于判断当前路径可写
     *
     * @param logDir
     * @return
     */
    public static boolean isPathWritable(String logDir) {
        File file = new File(logDir);
        try {
            // The probe goes ahead only if the directory exists or mkdirs creates it; otherwise
            // the method falls through to false.
            if (file.exists() || file.mkdirs()) {
                File detectFile = new File(file, "detect.tmp");

                // createNewFile returns false when detect.tmp already exists, so a leftover probe
                // file also gives false.
                if (detectFile.createNewFile()) {
                    detectFile.delete();
                    return true;
                }
            }
        } catch (Exception e) {
            EDULog.printStackTrace(e);
            return false;
        }
        return false;
    }
}
