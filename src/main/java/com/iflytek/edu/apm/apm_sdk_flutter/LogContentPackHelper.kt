/*
 * Packs a Flutter crash for storage. packFlutterCrash fills a FlutterCrashBean from the map's est
 * and emsg, packEquLog's result and the app package. It then adds the common APM fields for the
 * Flutter crash type and returns packForStorage's JSON at that type's upload level. The
 * constructor's userId and extMap reach the base class through the overridden getters.
 */
package com.iflytek.edu.apm.apm_sdk_flutter

import com.iflytek.edu.apm.base.core.APMCore
import com.iflytek.edu.apm.base.utils.EDUJsonUtil
import com.iflytek.edu.log.bizbase.pack.BasePacker
import org.json.JSONObject

/**
 * 打包日志内容到data对象中
 */
internal class LogContentPackHelper(
    private val userId: String = "",
    private val extMap: Map<String, Any> = mutableMapOf()
) : BasePacker() {

    /**
     * Locked on this instance, so crash packs run one at a time.
     */
    @Synchronized
    fun packFlutterCrash(map: Map<String, Any>): JSONObject {
        /**
         * crash日志
         */
        val crashBean = FlutterCrashBean().apply {
            etp = EDULogApmLogEnum.ERROR_FLUTTERCRASH
            etag = EDULogApmLogEnum.ERRORTAG_FlUTTERCRASH
            // Both est and emsg must be non-null strings, or the cast throws.
            est = map["est"] as String
            emsg = map["emsg"] as String
            equlog = packEquLog(true, APMCore.getContext())
            alog = packActiveLog()
            appPkg = getAppPackage()
            file = ""
        }

        packApmContentCommon(
            EDULogApmLogEnum.CRASH_FLUTTER.logTypeForUpload,
            crashBean
        )

        return packForStorage(
            EDUJsonUtil.toJsonString(crashBean),
            EDULogApmLogEnum.CRASH_FLUTTER.logTypeForUpload,
            EDULogApmLogEnum.CRASH_FLUTTER.logUploadLevel
        )
    }


    override fun getUserId(): String {
        return userId
    }

    override fun getGlobalExt(): Map<String, Any> {
        return extMap
    }

    /**
     * 无活跃日志
     */
    private fun packActiveLog(): String {
        return ""
    }

}
