/*
 * Tests a MAC address against a portal by getting a handshake token under a one-off cache key and
 * running the itv get_all_channels action. It returns true only if at least one channel parses.
 */
package com.norronix.app.networking

import java.util.UUID

internal suspend fun StalkerPortalService.checkCredentials(mac: String, portalURL: String): Boolean {
    // The MAC must be exactly six colon-separated hex pairs, such as 00:1A:2B:3C:4D:5E. Anything
    // else fails before any network call.
    if (!Regex("(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}").matches(mac)) return false
    val cacheKey = UUID.randomUUID().toString()
    return try {
        val endpoint = StalkerPortalService.normalizePortalEndpoint(portalURL)
        val token = ensureHandshake(cacheKey, endpoint, mac)
        val data = executeAction(endpoint, mac, token, "itv", "get_all_channels")
        parseChannels(cacheKey, data).isNotEmpty()
    } finally {
        // The finally block removes this key's cache entry even when a step throws.
        StalkerPortalService.tokenCache.remove(cacheKey)
    }
}
