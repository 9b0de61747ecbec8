/*
 * Supplies a cached device ID that is found or made once per process. Lookup goes first to an ID
 * file under the app's files directory, then to a SharedPreferences entry, and last to a new value
 * built from hashed device identifiers plus a random UUID. Any value that fails the ID pattern
 * counts as absent. A value found only in preferences is copied back to the file, and a new value
 * is written to both stores, on background threads. The cache, FILE_DIR and those writes are all
 * guarded by the class lock, and cleanRecord erases the stored ID so the next getUniqueID finds or
 * builds another.
 */
package com.iflytek.edu.statistics.pack.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.iflytek.edu.statistics.EDULogStasDataCollector;
import com.iflytek.edu.statistics.utils.EDULogBig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 旧的设备唯一ID获取工具类
 * 
 * 
 */
public class OldUniqueIDUtil {

    private static final String PREFERENCES_NAME = "com.iflytek.unique.id";
    private static final String PREFERENCES_KEY = "pref.deviceid.key";
    private static final String SETTING_KEY = "iflytek.unique.deviceid.key";
    private static final String FILE_NAME = ".1B5A88FBE00E5E45";
    /**
     * The leading character of new IDs; it satisfies the [0-3] start of PATTERN_ID.
     */
    private static final String CHECK_CODE = "2";

    /**
     * When true, the MAC is added to the string hashed into new IDs. A change affects only IDs
     * created after it.
     */
    public static boolean sUseWifiMac = true;

    /**
     * One character from 0 to 3, then 64 lowercase hex digits, 65 characters in all; createNewID
     * yields exactly this shape.
     */
    private static final Pattern PATTERN_ID = Pattern.compile("[0-3][0-9a-f]{64}");

    /**
     * The cached ID; null means it has not been computed yet or was cleared by cleanRecord.
     */
    private static String sDeviceID = null;
    private static String FILE_DIR;

    /**
     * The context comes from EDULogStasDataCollector. The class lock makes concurrent first calls
     * compute the ID only once.
     */
    public synchronized static String getUniqueID() {
        if (sDeviceID == null) {
            sDeviceID = achieveID(EDULogStasDataCollector.getApplicationContext());
        }
        return sDeviceID;
    }

    public synchronized static void cleanRecord(Context context) {
        // An empty string fails checkInvalid, so it acts as no stored value.
        putPreferencesString(context, PREFERENCES_NAME, PREFERENCES_KEY, "");
        FILE_DIR = context.getFilesDir().getPath() + "/android/com/iflytek/idata/";
        new File(FILE_DIR, FILE_NAME).delete();
        // Clearing the cache also makes pending background writes skip, since they compare their
        // ID with sDeviceID under the same lock.
        sDeviceID = null;
    }

    private static String achieveID(final Context context) {
        // 1、检查sdcard里面之前存储记录
        final String idSd = getSDCardString(context, FILE_NAME);

        // The file is read only when external storage reports mounted; otherwise the read yields
        // null and the lookup moves on to preferences.
        if (!checkInvalid(idSd)) {
            return idSd;
        }
        // 2、检查Preferences之前存储记录
        final String idPreferences = getPreferencesString(context, PREFERENCES_NAME, PREFERENCES_KEY, null);

        if (!checkInvalid(idPreferences)) {
            // Copies the preferences value back to the file in the background. The ID is returned
            // before the write finishes; the write is skipped once cleanRecord has dropped the ID.
            new Thread(new Runnable() {
                public void run() {
                    synchronized (OldUniqueIDUtil.class) {
                        if (idPreferences.equals(sDeviceID)) putSDCardString(context, FILE_NAME, idPreferences);
                    }
                }
            }).start();
            return idPreferences;
        }
        // 3、新建ID
        final String id = createNewID(context);
        // Both stores are written in the background. The new ID is returned and cached before they
        // complete; the writes are skipped once cleanRecord has dropped the ID.
        new Thread(new Runnable() {
            public void run() {
                synchronized (OldUniqueIDUtil.class) {
                    if (!id.equals(sDeviceID)) return;
                    putSDCardString(context, FILE_NAME, id);
                    putPreferencesString(context, PREFERENCES_NAME, PREFERENCES_KEY, id);
                }
            }
        }).start();

        return id;
    }

    private static String getPreferencesString(Context context, String file, String key, String defaultValue) {
        try {
            // Any failure returns the default, which achieveID treats as no stored ID.
            SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            return sp.getString(key, defaultValue);
        } catch (Throwable e) {
            EDULogBig.printStackTrace(e);
            return defaultValue;
        }
    }

    private static void putPreferencesString(Context context, String file, String key, String value) {
        try {
            SharedPreferences settings = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(key, value);
                // commit writes synchronously; a failure is only logged.
                editor.commit();
            }
        } catch (Throwable e) {
            EDULogBig.printStackTrace(e);
        }
    }

    private static String getSDCardString(Context context, String fileName) {
        // The ID path lies under getFilesDir, but the read still depends on the external storage
        // state.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return null;
        try {
            FILE_DIR = context.getFilesDir().getPath() + "/android/com/iflytek/idata/";
            return readFile(new File(FILE_DIR, fileName));

        } catch (Throwable e) {
            EDULogBig.printStackTrace(e);
            return null;
        }
    }

    private static String readFile(File file) {
        FileInputStream in = null;
        try {
            if (!file.exists() || !file.canRead())
                return null;

            in = new FileInputStream(file);
            // A single read of at most 65 bytes, the length of a valid ID. An empty file makes
            // read return -1, so the String constructor throws and the method returns null.
            byte[] bytes = new byte[65];
            int readLength = in.read(bytes);
            return new String(bytes, 0, readLength);
        } catch (Throwable e) {
            EDULogBig.printStackTrace(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    EDULogBig.printStackTrace(e);
                }
            }
        }
    }

    private static void putSDCardString(Context context, String fileName, String value) {

        FILE_DIR = context.getFilesDir().getPath() + "/android/com/iflytek/idata/";
        File filePath = new File(FILE_DIR);
        if (!filePath.exists())
            filePath.mkdirs();
        writeFile(new File(filePath, fileName), value);

        // A second copy of the ID goes to a file named uniqueID in the same directory.
        writeToTextFile(context, value);
    }

    private static void writeToTextFile(Context context, String id) {
        FILE_DIR = context.getFilesDir().getPath() + "/android/com/iflytek/idata/";
        writeFile(new File(FILE_DIR, "uniqueID"), id);
    }

    private static void writeFile(File file, String value) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(value.getBytes());
            // On API 9 and up, setReadable(true, false) is called by reflection to make the file
            // readable by all; older versions run chmod 444.
            if (checkSDKVersion(9))
                file.getClass().getMethod("setReadable", boolean.class, boolean.class).invoke(file, true, false);
            else {
                Runtime.getRuntime().exec("chmod 444 " + file.getAbsolutePath());
            }
        } catch (Throwable e) {
            EDULogBig.printStackTrace(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    EDULogBig.printStackTrace(e);
                }
            }
        }
    }

    private static String createNewID(Context context) {
        String prefix = createDeviceString(context);
        String uuid = UUID.randomUUID().toString().replace("-", "");
        // Example shape: "2", then 32 hex digits of MD5, then 32 hex digits of a dash-free UUID,
        // which makes 65 characters.
        return CHECK_CODE + calMD5(prefix) + uuid;
    }

    private static String createDeviceString(Context context) {
        String imei = SensitiveInfoUtil.getInstance().getImei();
        String aid = SensitiveInfoUtil.getInstance().getAndroidId();
        String mac = SensitiveInfoUtil.getInstance().getMac();
        StringBuilder sbd = new StringBuilder();
        // The identifiers are joined with '-'. A disabled identifier is an empty string, so with
        // all of them disabled and the MAC included, the string is "--".
        sbd.append(imei).append('-').append(aid);
        if (sUseWifiMac) {
            sbd.append('-').append(mac);
        }
        return sbd.toString();
    }

    private static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean checkSDKVersion(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    private static final boolean checkInvalid(String id) {
        // True for null, for blank input and for anything not matching PATTERN_ID in full; true
        // sends the caller on to the next source.
        return id == null || "".equals(id.trim()) || !PATTERN_ID.matcher(id).matches();
    }

    private static String calMD5(String msg) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] results = digest.digest(msg.getBytes("UTF-8"));
            return turnToHexString(results);
        } catch (Exception e) {
            return null;
        }
    }

    private static String turnToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int v;
        for (byte element : data) {
            // Masking turns the signed byte into 0 to 255. Values under 16 get a leading zero, for
            // example 0x0A becomes "0a", so each byte gives exactly two digits.
            v = element & 0xFF;
            if (v < 16)
                sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }
}
