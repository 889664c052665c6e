/*
 * Decodes a JSON object of the form {"value": ...} into plain Kotlin values, and returns Invalid
 * when the text is not a JSON object or has no value key.
 */
package io.cloudx.sdk.jni_bridge.internal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object ExtraParameterJson {

    sealed interface Result {
        data class Value(val value: Any?) : Result
        object Invalid : Result
    }

    fun decode(json: String): Result = try {
        val root = JSONObject(json)
        // has() tells {"value":null}, which decodes to Value(null), apart from a missing key,
        // which is Invalid.
        if (root.has("value")) {
            Result.Value(convert(root.opt("value")))
        } else {
            Result.Invalid
        }
    } catch (e: JSONException) {
        Result.Invalid
    }

    @Throws(JSONException::class)
    private fun convert(value: Any?): Any? = when {
        // Objects become insertion-ordered maps, arrays become lists, JSON null becomes null and
        // other values pass through, e.g. {"a":[1,null]} becomes {a=[1, null]}.
        value == null || value == JSONObject.NULL -> null
        value is JSONObject -> LinkedHashMap<String, Any?>(value.length()).apply {
            val keys = value.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, convert(value.get(key)))
            }
        }
        value is JSONArray -> ArrayList<Any?>(value.length()).apply {
            for (index in 0 until value.length()) {
                add(convert(value.get(index)))
            }
        }
        else -> value
    }
}
