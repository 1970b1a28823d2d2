/*
 * Wraps one shared Gson instance for turning objects into JSON and parsing JSON back.
 */
package com.calvovex.rtm.util

import com.calvovex.rtm.base.LogUtil
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * JSON 与对象的转换
 */
object GsonUtil {
    private val gson = Gson()

    /**
     * A null argument serializes to the text null.
     */
    fun toJson(any: Any?): String = gson.toJson(any)

    /**
     * 解析失败返回 null
     */
    @JvmStatic
    fun <T> json2Bean(json: String?, clazz: Class<T>): T? {
        return try {
            gson.fromJson(json, clazz)
        } catch (e: JsonSyntaxException) {
            // Only malformed JSON is caught and logged; any other exception from Gson reaches the
            // caller.
            LogUtil.e("GsonUtil", "json2Bean " + clazz.simpleName, e)
            null
        }
    }
}
