/*
 * Turns a stored playback URL into one a player can open. URLs without the norronix-stalker scheme
 * pass through unchanged; otherwise the host names the source, and its endpoint and stored
 * credentials let the portal service resolve a stream URL over a client copy with session-cached
 * DNS.
 */
package com.norronix.app.data

import android.net.Uri
import com.norronix.app.networking.SessionCachedDns
import com.norronix.app.networking.StalkerPortalService

internal class PlaybackUrlResolver(
    private val rawURL: String,
    private val repository: DataRepository,
) {
    suspend operator fun invoke(): String {
        if (!rawURL.startsWith("norronix-stalker://", ignoreCase = true)) return rawURL
        val uri = Uri.parse(rawURL)
        val providerId = uri.host ?: throw IllegalArgumentException("Missing source identity")
        val provider = repository.dao.getProviderById(providerId)
            ?: throw IllegalStateException("Source is no longer available")
        val credentialStore = repository.credentialStore
            ?: throw IllegalStateException("Source credentials are unavailable")
        val service = StalkerPortalService(
            credentialStore,
            repository.httpClient.newBuilder()
                .dns(SessionCachedDns())
                .build(),
        )
        // The first path segment defaults to "live_channel"; a missing second segment or cmd
        // parameter is sent as an empty string.
        val resolved = service.resolvePlaybackURL(
            providerId,
            provider.endpoint,
            uri.pathSegments.getOrNull(0) ?: "live_channel",
            uri.pathSegments.getOrNull(1).orEmpty(),
            uri.getQueryParameter("cmd").orEmpty(),
        )
        if (!resolved.startsWith("https://") && !resolved.startsWith("http://")) {
            throw IllegalStateException("Portal did not return a playable stream")
        }
        return resolved
    }
}
