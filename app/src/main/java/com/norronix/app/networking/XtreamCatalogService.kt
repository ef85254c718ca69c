/*
 * Logs in to an Xtream-style player API, downloads its live categories and live streams, and turns
 * them into a CatalogSnapshot of groups and channels. fetchCatalog drives the flow. buildAPIURL
 * forms each request, HTTPClient fetches it and XtreamResponseDecoder parses the body.
 * buildLiveStreamURL gives each channel its playback address. Channel ids carry a hash from
 * accountNamespace, so the same stream id from two accounts or servers yields different ids.
 */
package com.norronix.app.networking

import android.net.Uri
import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.ProviderSource
import java.security.MessageDigest

class XtreamCatalogService(private val httpClient: HTTPClient = HTTPClient()) {
    /**
     * The three requests run one after another, and a failed authorization throws before
     * categories or streams are requested.
     */
    suspend fun fetchCatalog(source: ProviderSource.Xtream): CatalogSnapshot {
        // 1. Verify credentials
        val authURL = buildAPIURL(source.baseURL, source.username, source.password)
        val authData = httpClient.data(authURL)
        val authStatus = XtreamResponseDecoder.decodeAuthStatus(authData)
        if (!authStatus.isAuthorized) throw Exception("Invalid credentials")

        // 2. Fetch categories, then streams
        val catsURL = buildAPIURL(source.baseURL, source.username, source.password, "get_live_categories")
        val streamsURL = buildAPIURL(source.baseURL, source.username, source.password, "get_live_streams")

        val catsData = httpClient.data(catsURL)
        val streamsData = httpClient.data(streamsURL)

        val catsArr = XtreamResponseDecoder.decodeJSONArray(catsData)
        val streamsArr = XtreamResponseDecoder.decodeJSONArray(streamsData)
        // The namespace depends only on base URL and username, so it stays the same across fetches
        // for one account.
        val ns = accountNamespace(source.baseURL, source.username)

        // 3. Parse into groups
        val groups = mutableListOf<ChannelGroup>()
        for (raw in catsArr) {
            // A category is kept only when both its id and its name parse; otherwise it is
            // skipped.
            val id = XtreamResponseDecoder.parseStringLike(raw["category_id"]) ?: continue
            val name = XtreamResponseDecoder.parseStringLike(raw["category_name"]) ?: continue
            groups.add(ChannelGroup(id, name))
        }

        // 4. Parse into channels
        val channels = mutableListOf<Channel>()
        for (raw in streamsArr) {
            // Streams without a parsable id are dropped, and a missing name falls back to the id,
            // so stream 42 becomes "Channel 42".
            val streamID = XtreamResponseDecoder.parseStringLike(raw["stream_id"]) ?: continue
            val name = XtreamResponseDecoder.parseStringLike(raw["name"]) ?: "Channel $streamID"
            val catID = XtreamResponseDecoder.parseStringLike(raw["category_id"])
            val logo = XtreamResponseDecoder.parseStringLike(raw["stream_icon"])
            val epgId = XtreamResponseDecoder.parseStringLike(raw["epg_channel_id"])
            val extension = XtreamResponseDecoder.parseStringLike(raw["container_extension"]) ?: "m3u8"

            // Directly build the playback URL
            val playbackURL = buildLiveStreamURL(source.baseURL, source.username, source.password, streamID, extension)

            channels.add(Channel(
                id = "xtream-$ns-$streamID",
                name = name,
                groupID = catID,
                streamURL = playbackURL,
                logoURL = logo,
                tvgID = epgId
            ))
        }

        return CatalogSnapshot(groups, channels)
    }

    // Direct URL construction helpers
    private fun buildAPIURL(baseURL: String, user: String, pass: String, action: String? = null): String {
        // Only username and password are percent-encoded; base URL and action are inserted as
        // given.
        var u = "$baseURL/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}"
        if (action != null) u += "&action=$action"
        return u
    }

    private fun buildLiveStreamURL(baseURL: String, user: String, pass: String, streamID: String, ext: String): String {
        // For stream 42 with no container_extension, the path ends in /live/<user>/<pass>/42.m3u8.
        return "$baseURL/live/${Uri.encode(user)}/${Uri.encode(pass)}/$streamID.$ext"
    }

    // Provider namespace generation using SHA256
    private fun accountNamespace(baseURL: String, username: String): String {
        // Lowercasing both parts and trimming the username means letter case, or spaces around the
        // username, do not change the namespace.
        val raw = "${baseURL.lowercase()}|${username.lowercase().trim()}"
        // SHA-256 gives 32 bytes, which is 64 hex characters; only the first 12 go into the
        // namespace.
        return "acct-${sha256(raw).take(12)}"
    }

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
