/*
 * Decodes response bytes into an authorization status or a list of JSON objects with a lenient
 * parser. Both decoders first parse the whole text. If that throws, they parse the bracketed span
 * that extractLikelyJSONData cuts out, and they rethrow the first error when no span exists.
 * parseIntLike and parseStringLike return null for a missing element or a JSON null.
 */
package com.norronix.app.networking

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object XtreamResponseDecoder {
    private val json = Json {
        ignoreUnknownKeys = true
        // Lenient parsing accepts unquoted keys and values that strict JSON rejects.
        isLenient = true
    }

    fun decodeAuthStatus(data: ByteArray): XtreamAuthStatus {
        val text = data.decodeToString()
        val root = try {
            json.parseToJsonElement(text).jsonObject
        } catch (error: Exception) {
            val extracted = extractLikelyJSONData(text) ?: throw error
            val parsed = json.parseToJsonElement(extracted)
            // A top-level array is reduced to its first element, so [{"auth":1}] decodes like
            // {"auth":1}. An empty array throws from get(0).
            val first = (parsed as? JsonArray)?.get(0) ?: parsed
            first.jsonObject
        }
        // Fields come from user_info when it exists; otherwise they come from the root object
        // itself.
        val userInfo = root["user_info"]?.jsonObject ?: root
        val authValue = when {
            // An auth key in user_info wins even when it is unparsable. Any non-integer value
            // becomes 0, so "1" authorizes but "true" does not.
            userInfo["auth"] != null -> parseIntLike(userInfo["auth"])
            else -> parseIntLike(root["auth"])
        } ?: 0

        // The status is lowercased, and it is "unknown" when missing or null.
        val status = userInfo["status"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: "unknown"
        // Expiry prefers user_info exp_date, then user_info expiry, then root exp_date.
        // Non-numeric values, or values beyond Int range, give null.
        val expiryValue =
            userInfo["exp_date"] ?: userInfo["expiry"] ?: root["exp_date"]
        val expiresAt = parseIntLike(expiryValue)?.toLong()

        return XtreamAuthStatus(
            isAuthorized = authValue == 1,
            status = status,
            expiryDateEpoch = expiresAt,
        )
    }

    fun decodeJSONArray(data: ByteArray): List<JsonObject> {
        val text = data.decodeToString()
        val parsed = try {
            json.parseToJsonElement(text)
        } catch (error: Exception) {
            val extracted = extractLikelyJSONData(text) ?: throw error
            json.parseToJsonElement(extracted)
        }
        // Every element of a top-level array must be an object. A top-level primitive yields an
        // empty list.
        return when (parsed) {
            is JsonArray -> parsed.map { it.jsonObject }
            is JsonObject -> {
                // The first key here holding an array or object wins. An object contributes only
                // its object-valued entries, so {"data":{"a":{},"b":5}} yields just a's object.
                // With no match, the root is returned as one item.
                val preferredKeys = listOf("data", "results", "streams", "live_streams", "categories", "series")
                preferredKeys.firstNotNullOfOrNull { key ->
                    when (val value = parsed[key]) {
                        is JsonArray -> value.map { it.jsonObject }
                        is JsonObject -> value.values.mapNotNull { it as? JsonObject }
                        else -> null
                    }
                } ?: listOf(parsed)
            }
            else -> emptyList()
        }
    }

    private fun extractLikelyJSONData(text: String): String? {
        // This drops NUL characters, then prefers the first '{' to last '}' span over the '[' to
        // ']' span. So x[{"a":1}] yields {"a":1}.
        val cleaned = text.replace("\u0000", "").trim()
        val objectStart = cleaned.indexOf('{')
        val objectEnd = cleaned.lastIndexOf('}')
        val arrayStart = cleaned.indexOf('[')
        val arrayEnd = cleaned.lastIndexOf(']')
        return when {
            objectStart != -1 && objectEnd != -1 && objectStart < objectEnd ->
                cleaned.substring(objectStart, objectEnd + 1)
            arrayStart != -1 && arrayEnd != -1 && arrayStart < arrayEnd ->
                cleaned.substring(arrayStart, arrayEnd + 1)
            else -> null
        }
    }

    fun parseIntLike(element: JsonElement?): Int? =
        element?.jsonPrimitive?.contentOrNull?.toIntOrNull()

    fun parseStringLike(element: JsonElement?): String? =
        element?.jsonPrimitive?.contentOrNull
}
