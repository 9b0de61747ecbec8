package com.iflytek.edu.apm.apm_sdk_flutter

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * 上报的参数信息
 */
@JsonAdapter(ExceptionParamBeanAdapter::class)
data class ExceptionParamBean(
    @SerializedName("level")
    var level: Int = 2,//日志级别

    @SerializedName("etp")
    var etp: String = "",// 信息标签

    @SerializedName("emsg")
    var emsg: String = "",//所需参数 eventmsg

    @SerializedName("packageName")
    var packageName: String = "",//所需参数 当前app包名

    @SerializedName("logSource")
    var logSource: String = "",//日志来源

    @SerializedName("est")
    var est: String = "",//堆栈信息

    @SerializedName("env")
    var env: Map<String, Any> = mutableMapOf(),//flutter环境

    @SerializedName("tag")
    var tag: String = "",//标签

    @SerializedName("userId")
    var userId: String = ""//用户ID
)
