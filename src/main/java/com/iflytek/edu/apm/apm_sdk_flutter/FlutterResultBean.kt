/*
 * Gson-serializable result envelope that defaults to code 1, an empty msg and null data.
 */
package com.iflytek.edu.apm.apm_sdk_flutter

import com.google.gson.annotations.SerializedName

data class FlutterResultBean<T>(
    @SerializedName("code")
    val code: Int = 1,

    @SerializedName("msg")
    val msg: String = "",

    @SerializedName("data")
    val data: T? = null
)
