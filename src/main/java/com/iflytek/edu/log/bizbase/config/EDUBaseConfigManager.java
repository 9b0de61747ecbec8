package com.iflytek.edu.log.bizbase.config;

import android.text.TextUtils;

import java.util.Map;

public abstract class EDUBaseConfigManager {
    private static final String TAG = EDUBaseConfigManager.class.getSimpleName();
    /**
     * 配置初始化标识，包含指定标识才调用reset方法
     */
    public static final String INIT_FLAG = "INIT_FLAG";
    public static final String TRUE_STR = "1";
    public static final String FALSE_STR = "0";
    public static final int TRUE_INT = 1;
    public static final int FALSE_INT = 0;

    private final EDUDefStrategyHelper mDefStrategyHelper = new EDUDefStrategyHelper();

    public EDUDefStrategyHelper getDef() {
        return mDefStrategyHelper;
    }

    /**
     * 是否包含初始化标识为1（没有标识默认false）
     *
     * @param configMap 配置数据
     * @return hasInitFlag
     */
    public synchronized boolean hasInitFlag(Map<String, Object> configMap) {
        // INIT_FLAG counts only as "1", "true" or Integer 1. A Boolean TRUE gives false, because
        // validBool ignores Boolean.
        if (configMap != null && !configMap.isEmpty()) {
            Object boolObj = configMap.get(INIT_FLAG);
            return boolObj != null && validBool(boolObj, false);
        }
        return false;
    }

    /**
     * 更新配置入口，包含初始化标识时调用reset方法
     *
     * @param configMap 配置数据
     */
    public void updateConfig(Map<String, Object> configMap) {
        // This only triggers reset(); the other entries of configMap are not applied here.
        if (hasInitFlag(configMap)) {
            reset();
        }
    }

    /**
     * 重置配置，由子类实现
     */
    public abstract void reset();

    private boolean mComponentSwitch = EDUDefStrategyHelper.ApmEnum.SWITCH_CHILD_COMPONENT.valueBool;

    /**
     * 模块是否可用，可通过{@link #setComponentSwitch(boolean)}修改
     *
     * @return 模块是否可用
     */
    public boolean isComponentUsable() {
        return mComponentSwitch;
    }

    /**
     * 设置子组件开关
     *
     * @param componentSwitch true:可用
     */
    public void setComponentSwitch(boolean componentSwitch) {
        this.mComponentSwitch = componentSwitch;
    }

    /**
     * 转换为boolean<br>
     * 1.Integer取1作为true，其他为false<br>
     * 2.String取"1"或Boolean.TRUE.toString()作为true，其他为false<br>
     * 3.否则返回defValue<br>
     *
     * @param boolObj object
     * @param defValue 默认值
     * @return 转换结果
     */
    public boolean validBool(Object boolObj, boolean defValue) {
        if (boolObj instanceof String) {
            // The match is case-sensitive, so "TRUE" or "True" give false. Any String gets a
            // definite answer and never defValue.
            return TextUtils.equals((String) boolObj, TRUE_STR) || TextUtils.equals((String) boolObj, Boolean.TRUE.toString());
        } else if (boolObj instanceof Integer) {
            return (int) boolObj == TRUE_INT;
        }
        return defValue;
    }

    /**
     * String类型直接返回，否则返回defValue
     *
     * @param strObj object
     * @param defValue 默认值
     * @return 字符串转换
     */
    public String validString(Object strObj, String defValue) {
        if (strObj instanceof String) {
            return (String) strObj;
        }
        return defValue;
    }

    /**
     * 字符串转int<br>
     * 小范围使用时加约束
     *
     * @param obj obj
     * @param def def
     * @return int
     */
    public int validInt(Object obj, int def) {
        // Other types are parsed from their text. For example, Long 5 gives 5, while null, "4.2"
        // or a value beyond int range give def.
        if (obj instanceof Integer) {
            return (int)obj;
        }
        try {
            return Integer.parseInt(String.valueOf(obj));
        } catch (Exception ignore) {
        }
        return def;
    }

    /**
     * 字符串转long<br>
     * 小范围使用时加约束
     *
     * @param obj obj
     * @param def def
     * @return long
     */
    public long validLong(Object obj, long def) {
        // Other types are parsed from their text. For example, Integer 7 gives 7, while Double 7.0
        // ("7.0") gives def.
        if (obj instanceof Long) {
            return (long)obj;
        }
        try {
            return Long.parseLong(String.valueOf(obj));
        } catch (Exception ignore) {
        }
        return def;
    }

    /**
     * 字符串转float, 限定0~1(主要用于比例流控的流控率转换)<br>
     * 小范围使用时加约束
     *
     * @param obj obj
     * @param def def
     * @return float
     */
    public float validRatio(Object obj, float def) {
        if (obj instanceof Float) {
            return (float)obj;
        }
        try {
            // Parsed values outside 0 to 1 give def. For example, "0.25" gives 0.25 and "1.5"
            // gives def.
            float ratio = Float.parseFloat(String.valueOf(obj));
            if (ratio < 0 || ratio > 1) {
                return def;
            }
            return ratio;
        } catch (Exception ignore) {
        }
        return def;
    }

    /**
     * 底层提供范型方法，用于补充超出默认配置表的参数。
     *
     * @param field field
     * @param map map
     * @param key key
     */
    public <T> void getOrReject(T field, Map<String, T> map, String key) {
        if (map.get(key) != null) {
            if (!map.containsKey(key)) {
                return;
            }
        }
    }
}
