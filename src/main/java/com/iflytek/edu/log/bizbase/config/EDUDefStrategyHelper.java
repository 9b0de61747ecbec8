/*
 * Two enums hold the default strategies. Each constant has an optional config key, its value as
 * text, and typed copies of that value. getDefStrategyMap gathers the keyed constants of both
 * enums into one map of text values and leaves out the keyless ones.
 */
package com.iflytek.edu.log.bizbase.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 默认策略表。每项有配置键（无键的项只作代码内默认值）与默认值；
 * {@link #getDefStrategyMap()} 给出可被下发配置覆盖的默认策略。
 */
public class EDUDefStrategyHelper {

    /**
     * APM 默认策略
     */
    public enum ApmEnum {
        ALL_SWITCH_COLLECT("allCollect.allSwitch", true),
        SWITCH_CHILD_COMPONENT(null, true),
        APM_RELEASE_HOST(null, "https://apm.example.invalid"),
        APM_TEST_HOST(null, "https://apm-test.example.invalid");

        public final String key;
        public final String value;
        public final boolean valueBool;

        /**
         * Boolean form: value is "true" or "false", and valueBool holds the same flag.
         */
        ApmEnum(String key, boolean valueBool) {
            this.key = key;
            this.value = String.valueOf(valueBool);
            this.valueBool = valueBool;
        }

        /**
         * Text form: valueBool is always false, whatever the text.
         */
        ApmEnum(String key, String value) {
            this.key = key;
            this.value = value;
            this.valueBool = false;
        }
    }

    /**
     * 大数据默认策略
     */
    public enum BigDataEnum {
        ALL_SWITCH("collect.allSwitch", true),
        DEBUG_MODE("debugModule", "0"),
        MAX_EXT_SIZE("collect.maxExtSize", 8192),
        JS_BRIDGE_SWITCH("collect.jsBridgeSwitch", true),
        AUTO_PAGE_SWITCH("collect.autoPageSwitch", true),
        ARDID_SWITCH("collect.detail.ardId", false),
        IMEI_SWITCH("collect.detail.imei", false),
        IMSI_SWITCH("collect.detail.imsi", false),
        SN_SWITCH("collect.detail.sn", false),
        MAC_SWITCH("collect.detail.mac", false);

        public final String key;
        public final String value;
        public final boolean valueBool;
        public final int valueInt;

        BigDataEnum(String key, boolean valueBool) {
            this.key = key;
            this.value = String.valueOf(valueBool);
            this.valueBool = valueBool;
            // Example: ALL_SWITCH gives value "true", valueBool true and valueInt 1.
            this.valueInt = valueBool ? 1 : 0;
        }

        BigDataEnum(String key, String value) {
            this.key = key;
            this.value = value;
            this.valueBool = false;
            // valueInt stays 0 for the text form; DEBUG_MODE's "0" is not parsed.
            this.valueInt = 0;
        }

        /**
         * Example: MAX_EXT_SIZE gives value "8192", valueInt 8192 and valueBool false.
         */
        BigDataEnum(String key, int valueInt) {
            this.key = key;
            this.value = String.valueOf(valueInt);
            this.valueBool = false;
            this.valueInt = valueInt;
        }
    }

    /**
     * 有配置键的默认策略，值为文本（validBool/validInt/validString 可读）
     */
    public Map<String, Object> getDefStrategyMap() {
        // Yields 11 entries: allCollect.allSwitch from ApmEnum and all ten BigDataEnum keys; the
        // three keyless ApmEnum constants are skipped. A key present in both enums would keep the
        // BigDataEnum value, because it is put last.
        Map<String, Object> map = new HashMap<>();
        for (ApmEnum item : ApmEnum.values()) {
            if (item.key != null) {
                map.put(item.key, item.value);
            }
        }
        for (BigDataEnum item : BigDataEnum.values()) {
            if (item.key != null) {
                map.put(item.key, item.value);
            }
        }
        return map;
    }
}
