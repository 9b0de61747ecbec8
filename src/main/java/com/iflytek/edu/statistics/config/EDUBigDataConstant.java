/*
 * Defines short key names for the debug and collect settings in the big-data config, alongside the
 * keys inherited from EDUBaseConstant.
 */
package com.iflytek.edu.statistics.config;

import com.iflytek.edu.log.bizbase.EDUBaseConstant;

public class EDUBigDataConstant extends EDUBaseConstant {
    // debugModule
    public static final String DEBUG_MODE = "debugModule";

    // collect config
    public static final String MAX_EXT_SIZE = "maxExtSize";
    public static final String AUTO_PAGE_SWITCH = "autoPageSwitch";
    public static final String JS_BRIDGE_SWITCH = "jsBridgeSwitch";
    public static final String DETAIL = "detail";

    /**
     * Names for the per-identifier switches that EDUBigDataConfigManager reads under
     * collect.detail.
     */
    public static final String ARD_ID = "ardId";
    public static final String IMSI = "imsi";
    public static final String IMEI = "imei";
    public static final String MAC = "mac";
    public static final String SN = "sn";
}
