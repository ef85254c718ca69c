/*
 * Builds stable provider identities by hashing a normalized kind, endpoint and, for some kinds,
 * user name, and builds or parses content identifiers that join a provider, a kind and a
 * Base64url-encoded raw ID with "|". provider relies on endpoint and digest, and parse reverses
 * what content encodes. The object holds no mutable state, so calls may happen in any order.
 */
package com.norronix.app.models

import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/**
 * Builds stable identifiers for providers and their content, and parses
 * content identifiers back into their parts.
 */
object CloudContentIdentity {
    /**
     * Kinds that parse accepts for the middle part of a content identifier.
     */
    private val ContentKinds = setOf("movie", "series", "episode", "channel")

    data class Content(
        val provider: String,
        val kind: String,
        val rawID: String,
    )

    /**
     * Hashes kind, normalized endpoint and user name joined by "|", so user name case matters for
     * xtream but not for stalker. For example, kinds "Xtream" and "xtream" with the same endpoint
     * and user name give the same hash.
     */
    fun provider(kind: String, endpoint: String, username: String?): String = digest(
        listOf(
            kind.trim().lowercase(),
            endpoint(endpoint, kind.trim().lowercase()),
            username.orEmpty().trim().let { value ->
                // Only account-based providers include the user name in their identity.
                when (kind.trim().lowercase()) {
                    "stalker" -> value.lowercase()
                    "xtream" -> value
                    else -> ""
                }
            },
        ).joinToString("|"),
    )

    /**
     * Base64url-encodes the UTF-8 bytes of rawID, so "|" inside rawID cannot clash with the
     * separators.
     */
    fun content(provider: String, kind: String, rawID: String): String = "" + provider + "|" + kind + "|" + rawID.toByteArray(StandardCharsets.UTF_8).toByteString().base64Url().trimEnd(*charArrayOf())

    /**
     * Any failed require, null Base64 decode or malformed UTF-8 throws inside runCatching, and the
     * method then returns null instead.
     */
    fun parse(value: String): Content? = runCatching {
        val parts = value.split(*charArrayOf())
        require(parts.size == 4 && parts[0] == "")
        require(Regex("").matches(parts[1]))
        require(parts[2] in ContentKinds)
        require(Regex("").matches(parts[3]))
        val bytes = parts[3].decodeBase64()!!.toByteArray()
        // Reject identifiers whose payload is not valid UTF-8.
        val rawID = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        require(rawID.isNotEmpty())
        Content(parts[1], parts[2], rawID)
    }.getOrNull()

    fun endpoint(value: String, kind: String): String {
        val raw = value.trim()
        return runCatching {
            val uri = URI(if ("://" in raw) raw else "http://$raw")
            var path = uri.rawPath.orEmpty().trimEnd(*charArrayOf())
            if (kind == "xtream") path = path.removeSuffix("/player_api.php")
            if (kind == "stalker") path = path.removeSuffix("").removeSuffix("/portal.php").removeSuffix("/server/load.php")
            // Query strings are kept only for kinds other than xtream and stalker.
            val query = if (kind !in setOf("xtream", "stalker")) uri.rawQuery?.let { "?$it" }.orEmpty() else ""
            val port = if (
                uri.port == -1 ||
                (uri.scheme.equals("http", true) && uri.port == 80) ||
                (uri.scheme.equals("https", true) && uri.port == 443)
            ) {
                ""
            } else {
                ":${uri.port}"
            }
            // User info before "@" is kept in the normalized form.
            val userInfo = uri.rawAuthority.substringBefore('@').let { userInfo ->
                if ('@' in uri.rawAuthority) "$userInfo@" else ""
            }
            "${uri.scheme.lowercase()}://$userInfo${uri.host.lowercase()}$port$path$query"
        }.getOrDefault(raw.trimEnd(*charArrayOf()))
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte.
     */
    fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString(separator = "") { "%02x".format(it) }
}
