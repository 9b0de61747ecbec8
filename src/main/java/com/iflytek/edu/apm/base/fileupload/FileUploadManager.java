/*
 * Uploads files through the EDUUploadMaster upload library and reports the remote path through an
 * IEDUOut callback. uploadFile sends a file where it lies and leaves it alone.
 * storeAndUploadFileFasterAsync first moves the file into the EDULogFileUpload folder under the
 * app's files directory. Stored files are deleted after a successful upload and kept after a
 * failure, so triggerUpload can send them again. The uploadingFiles set, keyed by absolute path,
 * stops a stored file from being uploaded twice at once; it is cleared on both success and
 * failure.
 */
package com.iflytek.edu.apm.base.fileupload;

import android.content.Context;

import com.iflytek.edu.apm.base.IEDUOut;
import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.base.fileupload.base.FileUploadResult;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.http.request.EDUUploadConfigRequest;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadListener;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadResult;
import com.iflytek.edu.upload.newer.bus.EDUUploadMaster;
import com.iflytek.edu.upload.utils.EDUUploadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 日志 SDK 的文件上传（crash 文件、日志文件、业务文件），经上传库 EDUUploadMaster 上传，回调远程地址。
 * storeAndUploadFileFasterAsync 先把文件移入待上传目录再上传：上传成功后删除，失败时保留，
 * 由 triggerUpload 重新上传。
 */
public class FileUploadManager {

    private static final String TAG = "FileUploadManager";

    /**
     * 存储后上传的文件使用的业务类型
     */
    private static final String DEFAULT_BIZ_TYPE = "EDULOGAPM";

    /**
     * Name of the folder under getFilesDir where stored files wait; getStoreDir creates it when
     * needed.
     */
    private static final String STORE_DIR = "EDULogFileUpload";

    private static volatile FileUploadManager sInstance;

    /**
     * 正在上传的已存储文件，triggerUpload 不重复上传
     */
    private final Set<String> uploadingFiles = Collections.synchronizedSet(new HashSet<String>());

    private FileUploadManager() {
    }

    public static FileUploadManager getInstance() {
        if (sInstance == null) {
            synchronized (FileUploadManager.class) {
                if (sInstance == null) {
                    sInstance = new FileUploadManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 上传文件，成功回调远程地址；文件本身不做处理
     */
    public void uploadFile(String bizType, File file, IEDUOut<FileUploadResult> out) {
        // A null file, a missing path or a directory fails at once with code 260, and nothing is
        // uploaded.
        if (file == null || !file.isFile()) {
            if (out != null) {
                out.onError(260, "file not exist");
            }
            return;
        }
        // Because stored is false, the file is neither tracked in uploadingFiles nor deleted after
        // the upload.
        upload(bizType, file, false, out);
    }

    /**
     * 把文件移入待上传目录后立即上传，成功后删除；失败的文件留待 triggerUpload 重试
     */
    public void storeAndUploadFileFasterAsync(String filePath, IEDUOut<FileUploadResult> out) {
        // store returns null for a null path or a non-file, when the folder cannot be made, or
        // when the copy fails; each case reports code 260.
        File stored = store(filePath);
        if (stored == null) {
            if (out != null) {
                out.onError(260, "store file failed: " + filePath);
            }
            return;
        }
        // Stored files always go up under the EDULOGAPM biz type, whatever they contain.
        upload(DEFAULT_BIZ_TYPE, stored, true, out);
    }

    /**
     * 重新上传待上传目录中之前没有上传成功的文件
     */
    public void triggerUpload() {
        File dir = getStoreDir();
        // No context, a folder that cannot be created or an unreadable listing all end here with
        // nothing uploaded.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // In-flight files are skipped here, and upload checks again when it claims the path.
            // Retries pass no callback, so their result is only logged.
            if (file.isFile() && !uploadingFiles.contains(file.getAbsolutePath())) {
                upload(DEFAULT_BIZ_TYPE, file, true, null);
            }
        }
    }

    private void upload(String bizType, final File file, final boolean stored, final IEDUOut<FileUploadResult> out) {
        Context context = APMCore.getContext();
        // Uploading needs APMCore to have a context; without one the caller gets code 10002.
        if (context == null) {
            if (out != null) {
                out.onError(10002, "APM not init");
            }
            return;
        }
        // add returns false when the path is already present, which checks and claims the path in
        // one step on the synchronized set. A second upload of the same stored file is refused
        // with code 10002.
        if (stored && !uploadingFiles.add(file.getAbsolutePath())) {
            if (out != null) {
                out.onError(10002, "file is uploading: " + file.getName());
            }
            return;
        }
        EDUUploadConfigRequest.EDUUploadConfigRequestBean request = new EDUUploadConfigRequest.EDUUploadConfigRequestBean();
        request.setAppId(EDUUploadMaster.getInstance().getParams().getEpasAppId());
        request.setFileName(file.getName());
        request.setFileSuffix(EDUUploadUtils.getExtension(file.getName()));
        // The key is the biz type, a slash, the current milliseconds, an underscore and the name,
        // e.g. EDULOGAPM/<millis>_grading.log, so repeated uploads of one name get distinct keys.
        request.setObjectKey(bizType + "/" + System.currentTimeMillis() + "_" + file.getName());
        EDUUploadInput input = new EDUUploadInput();
        input.setRequest(request);
        input.setLocalPath(file.getAbsolutePath());
        EDUUploadMaster.getInstance().startUpload(context, input, new IEDUUploadListener() {
            @Override
            public void onProgress(EDUUploadInput input, int progress) {
            }

            @Override
            public void onSuccess(EDUUploadInput input, EDUUploadResult result) {
                EDULog.d(TAG, "upload success " + file.getName() + " -> " + result.getRemotePath());
                // The path is released before deletion; if delete fails, the file stays in the
                // folder and a later triggerUpload sends it again.
                if (stored) {
                    uploadingFiles.remove(file.getAbsolutePath());
                    if (!file.delete()) {
                        EDULog.e(TAG, "delete uploaded file failed " + file);
                    }
                }
                if (out != null) {
                    out.onSuccess(new FileUploadResult(result.getRemotePath()));
                }
            }

            @Override
            public void onFail(EDUUploadInput input, EDUUploadException e) {
                EDULog.e(TAG, "upload failed " + file.getName() + " " + e.getCode() + " " + e.getMsg());
                if (stored) {
                    // Releasing the path without deleting the file is what lets triggerUpload
                    // retry it.
                    uploadingFiles.remove(file.getAbsolutePath());
                }
                if (out != null) {
                    // This code comes from the upload library, not from this class's 260 or 10002.
                    out.onError(e.getCode(), e.getMsg());
                }
            }
        });
    }

    private File getStoreDir() {
        Context context = APMCore.getContext();
        if (context == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), STORE_DIR);
        // If the folder is missing and mkdirs fails, the result is null, which callers treat as
        // failing to store or to list.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /**
     * 移入待上传目录（不能改名时复制后删除原文件），重名时加时间戳前缀
     */
    private File store(String filePath) {
        File source = filePath == null ? null : new File(filePath);
        File dir = getStoreDir();
        if (source == null || !source.isFile() || dir == null) {
            return null;
        }
        // A file already inside the folder is used in place rather than moved onto itself.
        if (dir.equals(source.getParentFile())) {
            return source;
        }
        File target = new File(dir, source.getName());
        // On a name clash the target gets a millisecond prefix, e.g. crash.log becomes
        // <millis>_crash.log, so an earlier stored file is not overwritten.
        if (target.exists()) {
            target = new File(dir, System.currentTimeMillis() + "_" + source.getName());
        }
        // renameTo can fail, for instance across file systems, so a byte copy follows.
        if (source.renameTo(target)) {
            return target;
        }
        try (InputStream in = new FileInputStream(source); OutputStream os = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
        } catch (IOException e) {
            EDULog.e(TAG, "store file failed " + filePath, e);
            // A partial copy is removed, so the folder never keeps a truncated file; the source is
            // left untouched.
            target.delete();
            return null;
        }
        // The original is deleted only after the copy has completed, so a failed copy never loses
        // the file.
        source.delete();
        return target;
    }
}
