/*
 * Defines log kinds, each pairing a display name with store and upload types and an upload level.
 */
package com.iflytek.edu.apm.apm_sdk_flutter

/**
 * 存储和上传的日志类型枚举
 *
 */
enum class EDULogApmLogEnum(
    val logName: String,    //日志名称
    val logTypeForStore: String,    //存储日志类型
    val logTypeForUpload: String,    //上传日志类型
    val logUploadLevel: Int     //日志上传级别
) {
    CRASH_FLUTTER(
        "Flutter异常",
        "error",
        "error",
        2
    ),

    /**
     * This semicolon ends the constant list so the companion object can follow.
     */
    ;

    companion object {
        /**
         * 崩溃信息/etag 标签
         */
        const val ERRORTAG_FlUTTERCRASH = "flutter"

        /**
         * 日志级别
         */
        const val ERROR_FLUTTERCRASH = "warn"
    }
}
