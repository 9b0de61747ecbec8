/*
 * Wraps java.io calls for the APM log files. It checks whether paths exist and what they are,
 * creates folders and files, and deletes recursively. It also writes bytes, appends a string,
 * reads a file back into bytes, and picks or measures files inside a directory. Every method is
 * static and keeps no state between calls. Most failures are caught and passed to
 * EDULogC.printStackTrace, which prints only when logging is enabled. The method then returns
 * false, null or a partial result instead of throwing.
 */
package com.iflytek.edu.apm.base.utils;

import android.text.TextUtils;

import com.iflytek.edu.apm.center.collect.base.EDULogC;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class EDULogFileUtils {
    /**
     * 是否有文件
     *
     * @param filePath filePath
     * @return
     */
    public static boolean isFileExist(String filePath) {
        // A null or empty path counts as absent; any existing entry, a directory included, returns
        // true.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * 是否为普通文件（非目录）
     */
    public static boolean isFileType(String filePath) {
        return !TextUtils.isEmpty(filePath) && new File(filePath).isFile();
    }

    /**
     * 创建文件夹
     *
     * @param folderStr
     * @return
     */
    public static boolean createFolder(String folderStr) {
        File folder = new File(folderStr);
        // mkdirs also builds missing parents and returns false when the folder already exists, so
        // true means this call created it.
        return folder.mkdirs();
    }

    /**
     * 创建文件
     *
     * @param folderStr
     * @param filesStr
     * @return
     */
    public static boolean createFile(String folderStr, String filesStr) {
        // The folder is made only when nothing exists at that path; an existing regular file with
        // that name is left as it is, and creating the file under it then ends in false.
        if (!isFileExist(folderStr)) {
            if (!createFolder(folderStr)) {
                return false;
            }
        }
        File file = new File(folderStr + File.separator + filesStr);
        // An existing file gives false, so true always means this call created a new empty file.
        if (file.exists()) {
            return false;
        } else {
            try {
                return file.createNewFile();
            } catch (Throwable t) {
                EDULogC.printStackTrace(t);
                return false;
            }
        }
    }

    /**
     * 删除文件或空文件夹
     *
     * @param folderPath
     * @return
     */
    public static boolean deleteFile(String folderPath) {
        // Null, empty and missing paths count as already deleted; File.delete removes only empty
        // directories, so a non-empty folder returns false.
        if (TextUtils.isEmpty(folderPath)) {
            return true;
        }
        File file = new File(folderPath);
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * 删除文件夹或文件
     *
     * @param file
     * @return
     */
    public static boolean deleteFile(File file) {
        if(null == file){
            return true;
        }
        EDULogC.i("file", "deleteFile " + file.getPath());
        // Children are deleted depth-first so the directory is empty when its own delete runs;
        // child results are ignored, so the return value reflects only this entry.
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles != null && childFiles.length > 0) {
                EDULogC.i("file", "deleteFile isDirectory " + childFiles.length);
                for (File childFile : childFiles) {
                    deleteFile(childFile);
                }
            }
        }
        boolean isDeleted = true;
        if (file.exists()) {
            try {
                isDeleted = file.delete();
            } catch (Exception e) {
                EDULogC.printStackTrace(e);
                isDeleted = false;
            }
        }
        return isDeleted;
    }

    public static void mapData2File(String data, String mmPath) {
        RandomAccessFile file = null;
        try {
            //将数据写入文件
            file = new RandomAccessFile(mmPath, "rw");

            //获取对应的通道
            FileChannel channel = file.getChannel();

            // getBytes uses the platform default charset, and a null data throws here and is only
            // logged. The map call below uses offset channel.size() and length dst.length, which
            // grows the file so the bytes land after its existing content: a 100-byte file and a
            // 20-byte string give bytes 100 to 119.
            byte[] dst = data.getBytes();

            //获取直接字节缓冲区
            MappedByteBuffer mappedByteBuffer = channel.map(FileChannel.MapMode.READ_WRITE, channel.size(), dst.length);

            mappedByteBuffer.put(dst);
            ((Buffer) mappedByteBuffer).flip();
            unmap(mappedByteBuffer);
        } catch (Throwable t) {
            EDULogC.printStackTrace(t);
        } finally {
            try {
                if(file != null){
                    file.close();
                }
            } catch (IOException e) {
                EDULogC.printStackTrace(e);
            }
        }
    }


    public synchronized static void unmap(MappedByteBuffer mappedByteBuffer) {
    }

    /**
     * byte2File
     *
     * @param buf
     * @param filePath
     * @param fileName
     * @return
     */
    public static File byte2File(byte[] buf, String filePath, String fileName) {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = null;
        try {
            File dir = new File(filePath);
            if (!dir.exists()) {//判断文件目录是否存在
                dir.mkdirs();
            }
            file = new File(filePath + File.separator + fileName);
            // Opening FileOutputStream without append truncates any old content, so the file ends
            // up holding exactly buf.
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(buf);
        } catch (Exception e) {
            EDULogC.printStackTrace(e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    EDULogC.printStackTrace(e1);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    EDULogC.printStackTrace(e1);
                }
            }
        }
        // The File is returned even when the write failed; it is null only if an exception came
        // before it was built, such as from a null filePath.
        return file;
    }


    /**
     * 根据文件大小初始化字节大小
     * @param file
     * @return
     */
    public static byte[] readBytes(File file) {
        byte[] datas;
        // A length of Integer.MAX_VALUE or more cannot fit in a Java array, so null is returned.
        // Otherwise the result is a zero-filled array of the file's length, with nothing read from
        // the file. A missing file has length 0 and gives an empty array.
        long maxLength = Integer.MAX_VALUE;
        long fileLength = file.length();
        if (fileLength >= maxLength) {
            return null;
        }
        datas = new byte[(int) fileLength];
        return datas;
    }


    /**
     * 将文件转换成byte数组
     *
     * @param file
     * @return
     */
    public static byte[] file2byte(File file) {
        byte[] buffer = null;
        // Both streams close automatically; on any IO failure, a missing file included, buffer
        // stays null.
        try (FileInputStream fis = new FileInputStream(file); ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] b = new byte[1024];
            int n;
            // read returns the count actually filled, so only b[0..n) is copied; a 2500-byte file
            // takes reads of 1024, 1024 and 452.
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            buffer = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * 文件扩展名
     *
     * @param fileName
     * @return
     */
    public static String getExtension(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            int i = fileName.lastIndexOf('.');
            // The dot must be present and not last: "a.tar.gz" gives "gz" and ".bashrc" gives
            // "bashrc", while "a." and "a" give "".
            if (i > -1 && i < fileName.length() - 1) {
                return fileName.substring(i + 1);
            }
        }
        return "";
    }

    /**
     * 获取目录下最早修改的文件
     */
    public static File getOldestFile(File file) {
        File result = null;
        // Any path that is not a regular file is listed. A missing one makes listFiles return
        // null, so the result is null, as it is for an empty directory.
        if (file != null && !file.isFile()) {
            File[] files = file.listFiles();
            if (files == null) {
                return result;
            }
            for (File retFile : files) {
                if (result == null) {
                    result = retFile;
                } else {
                    // The strict comparison keeps the earlier-listed entry on ties; subdirectories
                    // are candidates too, compared by their own modification time.
                    if (result.lastModified() > retFile.lastModified()) {
                        result = retFile;
                    }
                }
            }
        }
        return result;

    }

    /**
     * 获得文件大小（MB）
     */
    public static double getFileSize(File file) {
        double length = 0;
        double fileSize;
        // A missing path adds 0, and directories sum their children recursively, so the result is
        // the size of the whole tree in megabytes.
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length != 0) {
                    for (File retFile : files) {
                        length += getFileSize(retFile);
                    }
                }
            } else {
                fileSize = file.length();
                // Bytes are divided by 1048576 in double arithmetic, so 524288 bytes add 0.5.
                length += fileSize / (1024 * 1024);
                EDULogC.i("file", "size " + length + " file " + file.lastModified());
            }
        }
        return length;
    }
}
