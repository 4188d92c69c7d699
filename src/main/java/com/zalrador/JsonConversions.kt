package com.zalrador

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray

import org.json.JSONArray
import org.json.JSONObject

/** The map as JSON object text, nested maps and arrays included. */
fun stringifyReadableMap(map: ReadableMap): String = JSONObject(map.toHashMap()).toString()

/** JSON array text as a WritableArray; nested arrays stay arrays, objects go as their JSON text. */
fun convertStringToArray(json: String): WritableArray = toWritableArray(JSONArray(json))

private fun toWritableArray(a: JSONArray): WritableArray {
    val out = Arguments.createArray()
    for (i in 0 until a.length()) {
        // Nested objects go out as JSON text, not maps. Every number becomes a double, so integers
        // above 2^53 lose precision.
        when (val v = a.get(i)) {
            // NULL is matched first because it is neither Boolean nor Number; the else branch
            // would push it as the string "null".
            JSONObject.NULL -> out.pushNull()
            is Boolean -> out.pushBoolean(v)
            is Number -> out.pushDouble(v.toDouble())
            is JSONArray -> out.pushArray(toWritableArray(v))
            else -> out.pushString(v.toString())
        }
    }
    return out
}
