/*
 * Thin Gson helpers that convert JSON to maps or beans and back, building a fresh Gson on each
 * call.
 */
package com.iflytek.edu.apm.apm_sdk_flutter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal object JsonUtil {

    fun jsonToMap(jsonString: String): Map<String, String> {
        return Gson().fromJson(jsonString, Map::class.java) as Map<String, String>
    }


    fun <T> jsonToBean(jsonString: String, cls: Class<T>): T {

        return Gson().fromJson(jsonString, cls)
    }

    inline fun <reified T> T.toJsonString(): String {
        val gson = Gson()
        // The TypeToken over reified T keeps generic arguments when serializing.
        val type = object : TypeToken<T>() {}.type
        return gson.toJson(this, type)
    }


}
