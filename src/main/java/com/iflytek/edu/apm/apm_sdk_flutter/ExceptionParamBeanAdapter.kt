/*
 * Builds an ExceptionParamBean from a Gson JSON tree by hand; the bean's @JsonAdapter annotation
 * sends Gson here. It starts from a default bean, and each key found in the object overwrites its
 * field while absent keys keep their defaults.
 */
package com.iflytek.edu.apm.apm_sdk_flutter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.iflytek.edu.apm.base.utils.EDULog
import java.lang.reflect.Type

class ExceptionParamBeanAdapter : JsonDeserializer<ExceptionParamBean> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ExceptionParamBean {
        EDULog.d("Zero", "deserialize...")
        val bean = ExceptionParamBean()

        // A null json gives a null obj, so every block below is skipped and the default bean is
        // returned; a non-object element makes asJsonObject throw.
        val obj = json?.asJsonObject

        if (obj != null) {
            // asInt also accepts a numeric string, so "level":"3" gives 3.
            if (obj.has("level")) bean.level = obj.get("level").asInt
        }

        if (obj != null) {
            if (obj.has("etp")) bean.etp = obj.get("etp").asString
        }

        if (obj != null) {
            if (obj.has("emsg")) bean.emsg = obj.get("emsg").asString
        }

        if (obj != null) {
            if (obj.has("packageName")) bean.packageName = obj.get("packageName").asString
        }

        if (obj != null) {
            if (obj.has("logSource")) bean.logSource = obj.get("logSource").asString
        }

        if (obj != null) {
            if (obj.has("est")) bean.est = obj.get("est").asString
        }

        if (obj != null) {
            if (obj.has("env")) {
                // Only flutter, dart and app are copied, as strings; other env entries are
                // dropped, and an env object with none of them still replaces the default map with
                // an empty one.
                val envJsonObject = obj.get("env").asJsonObject
                val envData = mutableMapOf<String, Any>()
                if (envJsonObject.has("flutter")) envData["flutter"] =
                    envJsonObject.get("flutter").asString
                if (envJsonObject.has("dart")) envData["dart"] =
                    envJsonObject.get("dart").asString
                if (envJsonObject.has("app")) envData["app"] =
                    envJsonObject.get("app").asString
                bean.env = envData
            }
        }

        if (obj != null) {
            if (obj.has("tag")) bean.tag = obj.get("tag").asString
        }

        if (obj != null) {
            if (obj.has("userId")) bean.userId = obj.get("userId").asString
        }

        EDULog.d("Zero", "deserialize bean= $bean")
        return bean
    }
}
