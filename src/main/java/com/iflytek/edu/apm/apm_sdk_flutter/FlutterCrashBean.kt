package com.iflytek.edu.apm.apm_sdk_flutter

import com.iflytek.edu.log.bizbase.pack.ApmLogBase

/**
 * Flutter Error信息
 *
 */
data class FlutterCrashBean(
    var etp: String = "",
    var etag: String = "",
    var emsg: String = "",
    var est: String = "",
    var test: String  = "",
    var uci: String? = "",
    var equlog: Map<String, Any>? = null,
    var alog: String = "",
    var file: String = "",
    var userBehaviorLogUrl: String = "",
    var flutterVersion: String = "",//flutter版本信息
    var dartVersion: String = ""//dart版本信息
):ApmLogBase()
