/*
 * Singleton that settles the device id once and keeps copies of it in several stores. getUdid
 * returns the in-memory value; otherwise it picks the external-root file, or the app directory
 * with delayed retries, and hands resolveUdid to UdidStore.syncWithFile. resolveUdid tries a
 * caller-supplied id, then the serial when useSn is set, preferences, app data, SD card, a new
 * token, and finally the fallback constant. An id found in a lower store is copied into the stores
 * above it. refreshAsync then checks the SD copy on a new thread.
 */
package com.iflytek.elpmobile.apm.udid.manager;

import android.os.Handler;
import android.text.TextUtils;

import com.iflytek.elpmobile.apm.udid.generate.DeviceSnReader;
import com.iflytek.elpmobile.apm.udid.generate.TokenGenerator;
import com.iflytek.elpmobile.apm.udid.util.AppThreads;
import com.iflytek.elpmobile.apm.udid.util.FileChecker;
import com.iflytek.elpmobile.apm.udid.util.PermissionChecker;
import com.iflytek.elpmobile.apm.udid.util.StorageDirs;
import com.iflytek.elpmobile.apm.udid.util.UdidLogger;
import com.iflytek.elpmobile.apm.udid.util.UdidStore;

import java.io.IOException;
import java.text.MessageFormat;

public class UdidManager {

    private volatile static UdidManager instance;
    private String udid;
    /**
     * When false, storeUdid writes nothing, so an id resolved in this state lives only in memory.
     */
    private boolean cacheEnabled = true;
    private boolean useSn = false;
    /**
     * Set by resolveUdid only in serial mode. When useSn and snValid are both true, refreshAsync
     * skips the SD check.
     */
    private boolean snValid = true;
    private String selfUdid;

    /**
     * The refresh condition is computed before cacheEnabled changes because it needs the old
     * value. It fires only when caching goes from off to on, an id is already known and serial
     * mode is off, so the SD copy is checked again now that writes are allowed.
     */
    private void updateCacheFlag(boolean canCache) {
        boolean refresh = !useSn && !cacheEnabled && canCache && !TextUtils.isEmpty(udid);
        cacheEnabled = canCache;
        if (refresh) {
            refreshAsync();
        }
    }

    /**
     * Double-checked locking; the volatile field keeps a half-built instance from being seen by
     * another thread.
     */
    public static UdidManager getInstance() {
        if (instance == null) {
            synchronized (UdidManager.class) {
                if (instance == null) {
                    instance = new UdidManager();
                }
            }
        }
        return instance;
    }

    /**
     * A caller-supplied id wins outright and is passed to UdidStore.setUdid without a refresh. A
     * valid serial becomes the id but is not copied into any store here.
     */
    private void resolveUdid() {
        if (!TextUtils.isEmpty(selfUdid)) {
            UdidStore.setUdid(udid = selfUdid);
            UdidLogger.debug("udid from selfUdid");
            return;
        }

        if (useSn) {
            String sn = new DeviceSnReader().getDeviceSn(AppThreads.getContext());
            snValid = DeviceSnReader.isValidSn(sn);
            if (snValid) {
                udid = sn;
                UdidLogger.debug("udid from DeviceSn");
                return;
            } else {
                UdidLogger.debug("get sn fail");
            }
        }

        // This local udid shadows the field from here on, so every assignment meant for the field
        // goes through UdidManager.this.
        String udid = UdidStore.readFromSp();
        if (!TextUtils.isEmpty(udid)) {
            UdidManager.this.udid = udid;
            refreshAsync();
            UdidLogger.debug("udid readFromSp");
            return;
        }

        udid = UdidStore.readFromAppData();
        if (!TextUtils.isEmpty(udid)) {
            UdidManager.this.udid = udid;
            // An app-data hit is copied to preferences only, an SD hit to preferences and external
            // storage, and a generated token to all three.
            storeUdid(udid, true, false, false);
            refreshAsync();
            UdidLogger.debug("udid readFromAppData");
            return;
        }

        udid = UdidStore.readFromSdCard();
        if (!TextUtils.isEmpty(udid)) {
            UdidManager.this.udid = udid;
            storeUdid(udid, true, true, false);
            refreshAsync();
            UdidLogger.debug("udid readFromSDCard");
            return;
        }

        TokenGenerator generator = new TokenGenerator();
        try {
            UdidManager.this.udid = generator.createToken();
            if (!TextUtils.isEmpty(UdidManager.this.udid)) {
                storeUdid(UdidManager.this.udid, true, true, true);
                UdidStore.markGenerated(UdidManager.this.udid);
                UdidLogger.debug("udid fromGenerateUdid");
            }
        } catch (Exception e) {
            UdidLogger.error(e);
        }

        if (TextUtils.isEmpty(UdidManager.this.udid)) {
            UdidLogger.debug("udid fromDefault");
            UdidManager.this.udid = AppThreads.FALLBACK_UDID;
        }
    }

    /**
     * Runs on the thread started by refreshAsync and locks the class object. An invalid id
     * triggers a clear and a regenerate. If the SD copy is missing and the storage permission is
     * granted, the current id is written everywhere. If the SD id differs, an SD version below 2
     * is overwritten with the current id. Otherwise the SD id is copied to preferences and
     * external storage, and is adopted in memory through AppThreads.post.
     */
    private void validateSdCache() {
        synchronized (UdidManager.class) {
            if (AppThreads.isInvalidUdid(instance.udid)) {
                Handler handler = AppThreads.getHandler();
                handler.post(() -> clearCacheAsync(handler));
                UdidLogger.debug("udid is not valid,clear cache and generate again");
                return;
            }

            String sdCacheUdid = UdidStore.readFromSdCard();
            if (TextUtils.isEmpty(sdCacheUdid) && PermissionChecker.hasPermission(PermissionChecker.EXTERNAL_STORAGE_PERMISSION)) {
                storeUdid(instance.udid, true, true, true);
            } else if (!TextUtils.isEmpty(sdCacheUdid) && !TextUtils.equals(instance.udid, sdCacheUdid)) {
                int sdCacheUdidVersion = AppThreads.getUdidVersion(sdCacheUdid);
                // SD卡缓存的udid版本低于当前版本时，用当前udid覆盖
                if (2 > sdCacheUdidVersion) {
                    storeUdid(instance.udid, true, true, true);
                    UdidLogger.debug(MessageFormat.format("update sdcard cache," +
                                    "sdk version:{0}," +
                                    "sdCacheUdid version:{1}," +
                                    "new udid:{2}",
                            (byte) 2,
                            sdCacheUdidVersion,
                            instance.udid));
                } else if (!TextUtils.equals(instance.udid, sdCacheUdid)) {
                    // Reached whenever the SD id differs and its version is 2 or higher.
                    storeUdid(sdCacheUdid, true, true, false);
                    UdidLogger.debug(MessageFormat.format("update app cache," +
                                    "sdk version:{0}," +
                                    "sdCacheUdid version:{1}," +
                                    "new udid:{2}",
                            (byte) 2,
                            sdCacheUdidVersion,
                            sdCacheUdid));
                    AppThreads.post(() -> assignUdid(sdCacheUdid));
                }
            }
        }
    }

    /**
     * Takes effect only on a later resolveUdid; an id already held in memory is still returned by
     * getUdid.
     */
    public void setUseSn(boolean useSn) {
        this.useSn = useSn;
    }

    public void setSelfUdid(String selfUdid) {
        this.selfUdid = selfUdid;
    }

    /**
     * Handed to AppThreads.post instead of being applied directly on the caller's thread.
     */
    public void setCanCache(boolean canCache) {
        AppThreads.post(() -> updateCacheFlag(canCache));
    }

    /**
     * A non-empty id in memory short-circuits everything. If the external-root file is not ready,
     * a delayed retry on that path is scheduled and the app-directory file is used now. Any
     * exception sets the fallback id.
     */
    public synchronized String getUdid() {
        if (!TextUtils.isEmpty(udid)) {
            return udid;
        }

        // 从根目录下读取udid
        try {
            String sdCardUdidFullPath = StorageDirs.getExternalRoot() + UdidStore.FILE;
            if (!FileChecker.isFileReady(sdCardUdidFullPath)) {
                scheduleRetry(sdCardUdidFullPath, 1);
                // 拿到APP包的UDID路径
                sdCardUdidFullPath = StorageDirs.getAppDir() + UdidStore.FILE;
            }

            UdidStore.syncWithFile(sdCardUdidFullPath, udid, () -> resolveUdid());

        } catch (Exception e) {
            udid = AppThreads.FALLBACK_UDID;
        }
        UdidLogger.info("getUdid:" + udid);
        return udid;
    }

    /**
     * Dropping the in-memory id makes the getUdid call run the full resolution again.
     */
    private static void clearCache() {
        UdidLogger.debug("clear cache success");
        instance.udid = null;
        instance.getUdid();
    }

    /**
     * getUdid starts at count 1. Each failed attempt in writeWithRetry schedules count plus one,
     * and count 4 returns at once. That gives at most three delayed attempts, 5000 ms apart.
     */
    private void scheduleRetry(String sdCardUdidFullPath, int tryCount) {
        UdidLogger.debug("udid tryAgain tryCount：" + tryCount);
        if (tryCount > 3) {
            return;
        }
        Runnable r = () -> writeWithRetry(sdCardUdidFullPath, tryCount);
        AppThreads.postDelayed(r, 5000);
    }

    /**
     * Only IOException is caught and printed here; other exceptions from the file check or the
     * sync propagate.
     */
    private void writeWithRetry(String fullPath, int tryCount) {
        try {
            if (!FileChecker.isFileReady(fullPath)) {
                scheduleRetry(fullPath, tryCount + 1);
                return;
            }

            // udid may still be null here.
            UdidStore.syncWithFile(fullPath, udid, () -> {
                getInstance().resolveUdid();
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void refreshAsync() {
        if (useSn && snValid) {
            return;
        }

        new Thread(() -> validateSdCache()).start();
    }

    /**
     * Clearing happens in three steps: UdidStore.clearCache runs first, its callback posts
     * clearCache on the handler, and clearCache then resolves a new id.
     */
    private static void clearCacheAsync(Handler handler) {
        UdidStore.clearCache(() -> postClear(handler));
    }

    private static void postClear(Handler handler) {
        handler.post(() -> clearCache());
    }

    /**
     * Replaces only the in-memory id; persisting it is left to the storeUdid call made before the
     * post.
     */
    private static void assignUdid(String udid) {
        instance.udid = udid;
    }

    /**
     * Does nothing when caching is disabled. Otherwise each flag picks one store: preferences,
     * external storage, or the system store.
     */
    private void storeUdid(String udid, boolean needSp, boolean needExternal, boolean needSystem) {
        if (!cacheEnabled) {
            return;
        }

        if (needSp) {
            UdidStore.saveToSp(udid);
        }

        if (needExternal) {
            UdidStore.saveToExternal(udid);
        }

        if (needSystem) {
            UdidStore.saveToSystem(udid, false, null);
        }
    }
}
