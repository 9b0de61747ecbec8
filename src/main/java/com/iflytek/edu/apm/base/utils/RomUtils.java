/*
 * Detects the device vendor by a substring search over Build brand and manufacturer.
 */
package com.iflytek.edu.apm.base.utils;

import android.os.Build;

import java.util.Locale;

/**
 * 厂商ROM判断
 */
public class RomUtils {

    private static boolean isRom(String... names) {
        // Locale.ROOT keeps lowercasing the same across device languages. Example: "HONOR" and
        // "HONOR" give "honor honor", which isHuawei matches.
        String brand = (Build.BRAND + " " + Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        for (String name : names) {
            if (brand.contains(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOppo() {
        return isRom("oppo");
    }

    public static boolean isHuawei() {
        return isRom("huawei", "honor");
    }

    public static boolean isMeizu() {
        return isRom("meizu");
    }

    public static boolean isIflytek() {
        return isRom("iflytek");
    }
}
