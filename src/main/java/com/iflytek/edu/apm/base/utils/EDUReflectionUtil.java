/*
 * Reflection helpers that turn every failure into a plain result: false from isClassExist, null
 * from createInstance.
 */
package com.iflytek.edu.apm.base.utils;

import java.lang.reflect.Constructor;

/**
 * 反射工具
 */
public class EDUReflectionUtil {

    public static boolean isClassExist(String className) {
        try {
            // forName also runs the class's static initializer, and an error thrown there counts
            // as the class not existing.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 按类名创建实例，paramTypes为空时使用无参构造，失败返回null
     */
    public static Object createInstance(String className, Class<?>[] paramTypes, Object[] args) {
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> constructor = clazz.getDeclaredConstructor(paramTypes == null ? new Class<?>[0] : paramTypes);
            // Lets private constructors be used. getDeclaredConstructor needs the exact declared
            // parameter types, and a mismatch ends in the logged null result.
            constructor.setAccessible(true);
            return constructor.newInstance(args == null ? new Object[0] : args);
        } catch (Throwable e) {
            EDULog.d("EDUReflectionUtil", "createInstance failed " + className + " " + e);
            return null;
        }
    }
}
