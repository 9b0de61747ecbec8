/*
 * Finds a device serial number by trying sources in order. It checks a value saved in preferences
 * under "device_sn", then the system setting "settings_system_ssn", then the system properties
 * "ro.serialno" and "ro.boot.serialno" read by reflection, and last Build.getSerial. The string
 * "unknown" marks failure at every step. A valid result is written back to preferences and held in
 * the instance, so later calls on the same reader skip every lookup.
 */
package com.iflytek.elpmobile.apm.udid.generate;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.iflytek.elpmobile.apm.udid.util.PermissionChecker;
import com.iflytek.elpmobile.apm.udid.util.PrefsHelper;
import com.iflytek.elpmobile.apm.udid.util.UdidLogger;

import java.lang.reflect.Method;

public class DeviceSnReader {

    private Method snGetter;
    private String cachedSerial;
    private String cachedSn;

    /**
     * SystemProperties is not public API, so its get(String) method is looked up by reflection
     * once here. If the lookup fails, snGetter stays null and readSystemProperty answers "unknown"
     * for every key.
     */
    public DeviceSnReader() {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            snGetter = cls.getMethod("get", String.class);
        } catch (NoSuchMethodException e) {
            UdidLogger.error(e);
        } catch (ClassNotFoundException e) {
            UdidLogger.error(e);
        }
    }

    /**
     * Calls Build.getSerial only on API 26 and up, and only with READ_PHONE_STATE granted. A null
     * or empty serial becomes "unknown", and any exception from the call is logged and treated the
     * same way.
     */
    private String readBuildSerial() {
        String serial = null;
        if (PermissionChecker.hasPermission(android.Manifest.permission.READ_PHONE_STATE)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serial = Build.getSerial();
                    if (!isValidSn(serial)) {
                        UdidLogger.info("getBuildSerial fail, value:" + serial);
                    }
                }
            } catch (Exception e) {
                UdidLogger.error(e);
            }
        }
        return TextUtils.isEmpty(serial) ? "unknown" : serial;
    }

    private String readSystemProperty(String key) {
        try {
            if (snGetter == null) {
                return "unknown";
            } else {
                return (String) snGetter.invoke(null, key);
            }
        } catch (Throwable e) {
            UdidLogger.error(e);
            return "unknown";
        }
    }

    /**
     * A cached "unknown" is non-empty and is returned as is, so once every property lookup has
     * failed this reader does not try them again.
     */
    private String readSerialProperty() {
        if (!TextUtils.isEmpty(cachedSerial)) {
            return cachedSerial;
        }

        cachedSerial = readSystemProperty("ro.serialno");
        if ("unknown".equals(cachedSerial) || TextUtils.isEmpty(cachedSerial)) {
            cachedSerial = readSystemProperty("ro.boot.serialno");
        }
        if ("unknown".equals(cachedSerial) || TextUtils.isEmpty(cachedSerial)) {
            cachedSerial = readBuildSerial();
        }

        if (cachedSerial == null) {
            cachedSerial = "unknown";
        }

        return cachedSerial;
    }

    /**
     * Synchronized so concurrent callers share one lookup and one cached result. A failed lookup
     * stores "unknown", which is non-empty, so the failure is also remembered for the life of this
     * instance.
     */
    public synchronized String getDeviceSn(Context context) {
        if (!TextUtils.isEmpty(cachedSn)) {
            return cachedSn;
        }

        String sn = PrefsHelper.getInstance().getString("device_sn", null);
        if (!isValidSn(sn)) {
            if (context != null) {
                try {
                    sn = Settings.System.getString(context.getContentResolver(), "settings_system_ssn");
                } catch (Throwable e) {
                    UdidLogger.error(e);
                }
            }
        }

        //仍取不到sn时，读取设备序列号
        if (!isValidSn(sn)) {
            // Runs only when both preferences and the system setting gave nothing valid, or when
            // no context was available for the setting.
            sn = readSerialProperty();
        }

        if (isValidSn(sn)) {
            PrefsHelper.getInstance().putString("device_sn", sn, true);
            cachedSn = sn;
        } else {
            cachedSn = "unknown";
        }
        return cachedSn;
    }

    /**
     * Null, empty and "unknown" are all rejected.
     */
    public static boolean isValidSn(String sn) {
        return !TextUtils.isEmpty(sn) && !"unknown".equals(sn);
    }
}
