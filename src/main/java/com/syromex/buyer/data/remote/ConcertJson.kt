/*
 * Reads a loosely typed JSON field as a list, whether it arrives as a real array or as a string
 * holding array text. Both list readers share toArray, then flatten each element to text with
 * primitiveText.
 */
package com.syromex.buyer.data.remote

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * 將 JsonElement 讀作陣列：可為 JSON 陣列，或內容為 JSON 陣列的字串。
 */
object ConcertJson {
    fun asObjectList(e: JsonElement?): List<Map<String, String>> {
        val arr = toArray(e) ?: return emptyList()
        return arr.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            el.asJsonObject.entrySet().associate { (k, v) -> k to primitiveText(v) }
        }
    }

    fun asStringList(e: JsonElement?): List<String> {
        val arr = toArray(e) ?: return emptyList()
        // Blank entries are dropped, so ["a", " ", null] yields ["a"].
        return arr.mapNotNull { el -> primitiveText(el).takeIf { it.isNotBlank() } }
    }

    private fun toArray(e: JsonElement?): JsonArray? {
        if (e == null || e.isJsonNull) return null
        if (e.isJsonArray) return e.asJsonArray
        if (e.isJsonPrimitive && e.asJsonPrimitive.isString) {
            val inner = e.asString.trim()
            if (inner.isEmpty()) return null
            // Unparsable text, or text such as "{}" that is not an array, makes the parser or
            // asJsonArray throw. The failure becomes null, so callers return an empty list.
            return runCatching {
                JsonParser.parseString(inner).asJsonArray
            }.getOrNull()
        }
        return null
    }

    private fun primitiveText(el: JsonElement?): String {
        if (el == null || el.isJsonNull) return ""
        return if (el.isJsonPrimitive) el.asString.trim() else el.toString()
    }
}

fun Any?.toPlainText(): String = when (this) {
    null -> ""
    is Number -> this.toString()
    else -> this.toString().trim()
}
