/*
 * Talks to a Stalker middleware portal over HTTP for stored providers: it normalises the portal
 * address, obtains a session token by handshake, and then sends type/action queries for short EPG,
 * paged catalog lists, series episodes and playback links. Every query goes through executeAction,
 * which adds the MAC cookie, the token and set-top-box headers, retries failed requests and parses
 * the body as JSON. Tokens are kept per provider ID in the companion's tokenCache, and each public
 * fetch calls ensureHandshake before any action. Catalog items are paged by fetchCategoryItems
 * with de-duplication. Each item carries a norronix-stalker placeholder URL holding the portal
 * cmd, which resolvePlaybackURL later turns into a playable link through create_link.
 */
package com.norronix.app.networking

import android.net.Uri
import android.util.Log
import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.ConnectionUsageMessage
import com.norronix.app.models.Episode
import com.norronix.app.models.Movie
import com.norronix.app.models.ProgramEntry
import com.norronix.app.models.Season
import com.norronix.app.models.Series
import com.norronix.app.models.StalkerLiveCategory
import com.norronix.app.security.ProviderCredentialStore
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Callers may pass their own OkHttpClient; by default one is built with a SessionCachedDns
 * resolver, and all requests of this instance share it.
 */
class StalkerPortalService(
    internal val credentialStore: ProviderCredentialStore,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dns(SessionCachedDns())
        .build(),
) {
    /**
     * Default Json instance; it is only used to parse response bodies into a JsonElement tree.
     */
    private val json = Json

    /**
     * Returns an empty list when the provider has no stored credentials, unlike fetchSeriesDetails
     * and resolvePlaybackURL, which throw. maxRetries = 1 gives at most two HTTP attempts with one
     * 2 s pause. The portal gets rawChannelID as ch_id, while the decoder also receives the app's
     * channelID.
     */
    suspend fun fetchShortEPG(providerID: String, portalURL: String, rawChannelID: String, channelID: String): List<ProgramEntry> = withContext(Dispatchers.IO) {
        val creds = credentialStore.loadStalkerCredentials(providerID) ?: return@withContext emptyList()
        val endpoint = normalizePortalEndpoint(portalURL)
        val token = ensureHandshake(providerID, endpoint, creds.macAddress)
        val res = executeAction(
            endpoint, creds.macAddress, token, type = "itv", action = "get_short_epg",
            params = mapOf("ch_id" to rawChannelID, "size" to "10"),
            maxRetries = 1
        )
        StalkerEPGDecoder.decode(res, channelID, rawChannelID)
    }

    /**
     * Runs checkCredentials on the IO dispatcher; note that the arguments are passed as mac first,
     * then portalURL.
     */
    suspend fun verifyCredentials(portalURL: String, mac: String): Boolean = withContext(Dispatchers.IO) {
        checkCredentials(mac, portalURL)
    }

    /**
     * Moves buildCatalogSnapshot onto the IO dispatcher and passes the optional progress callback
     * through unchanged.
     */
    suspend fun fetchCatalog(providerID: String, portalURL: String, onProgressSnapshot: (suspend (CatalogSnapshot) -> Unit)? = null): CatalogSnapshot? = withContext(Dispatchers.IO) {
        buildCatalogSnapshot(providerID, portalURL, onProgressSnapshot)
    }

    /**
     * Walks the VOD categories one by one and concatenates their titles. seenIds is shared across
     * the categories, so a movie listed in several categories appears only once. onBatchUpdate
     * always receives the cumulative list, never just one category.
     */
    internal suspend fun fetchPaginatedMovies(
        endpoint: String,
        mac: String,
        token: String?,
        providerID: String,
        categories: List<ChannelGroup>,
        onBatchUpdate: (suspend (List<Movie>) -> Unit)? = null,
    ): List<Movie> {
        val allMovies = mutableListOf<Movie>()
        val seenIds = mutableSetOf<String>()
        
        // Global buckets ("*", "0" or a category named All) are dropped, because they would
        // download every title again on top of the per-category lists.
        val nonGlobalCategories = categories.filter { 
            val catId = it.id.removePrefix("vod_cat_")
            catId != "*" && catId != "0" && !it.name.equals("All", ignoreCase = true)
        }
        
        // When the portal offers only global buckets, the whole list is fetched once under
        // category "*".
        if (nonGlobalCategories.isEmpty()) {
            return fetchCategoryItems(endpoint, mac, token, providerID, "*", "vod", seenIds, { it.id }, { parseMovies(providerID, it) }, onBatchUpdate)
        }
        
        for ((index, cat) in nonGlobalCategories.withIndex()) {
            val catId = cat.id.removePrefix("vod_cat_")
            if (catId == "*") continue
            // The inner progress callback prepends the movies of the categories already finished,
            // so the caller sees earlier results plus the partial current category.
            val movies = fetchCategoryItems(endpoint, mac, token, providerID, catId, "vod", seenIds, { it.id }, { parseMovies(providerID, it) }, { batch -> onBatchUpdate?.invoke(allMovies + batch) })
            allMovies.addAll(movies)
            
            val processed = index + 1
            // Progress is logged and reported after every tenth category and after the last one.
            // With 25 categories, that happens at 10, 20 and 25.
            if (processed % 10 == 0 || index == nonGlobalCategories.lastIndex) {
                Log.i("AkiStalker", "VOD Movies progress: [$processed/${nonGlobalCategories.size}] categories processed (Total unique movies: ${allMovies.size})")
                onBatchUpdate?.invoke(allMovies.toList())
            }
        }
        
        return allMovies
    }

    /**
     * Same flow as fetchPaginatedMovies, but category IDs carry the "series_cat_" prefix and items
     * are parsed as Series.
     */
    internal suspend fun fetchPaginatedSeries(
        endpoint: String,
        mac: String,
        token: String?,
        providerID: String,
        categories: List<ChannelGroup>,
        onBatchUpdate: (suspend (List<Series>) -> Unit)? = null,
    ): List<Series> {
        val allSeries = mutableListOf<Series>()
        val seenIds = mutableSetOf<String>()
        
        val nonGlobalCategories = categories.filter { 
            val catId = it.id.removePrefix("series_cat_")
            catId != "*" && catId != "0" && !it.name.equals("All", ignoreCase = true)
        }
        
        if (nonGlobalCategories.isEmpty()) {
            return fetchCategoryItems(endpoint, mac, token, providerID, "*", "series", seenIds, { it.id }, { parseSeries(providerID, it) }, onBatchUpdate)
        }
        
        for ((index, cat) in nonGlobalCategories.withIndex()) {
            val catId = cat.id.removePrefix("series_cat_")
            if (catId == "*") continue
            val series = fetchCategoryItems(endpoint, mac, token, providerID, catId, "series", seenIds, { it.id }, { parseSeries(providerID, it) }, { batch -> onBatchUpdate?.invoke(allSeries + batch) })
            allSeries.addAll(series)
            
            val processed = index + 1
            if (processed % 10 == 0 || index == nonGlobalCategories.lastIndex) {
                Log.i("AkiStalker", "VOD Series progress: [$processed/${nonGlobalCategories.size}] categories processed (Total unique series: ${allSeries.size})")
                onBatchUpdate?.invoke(allSeries.toList())
            }
        }
        
        return allSeries
    }

    // One category's (or, without "category", the whole) list, every page, as a Result so a failed
    // category can be skipped.
    internal suspend fun <T> fetchStalkerCollection(
        endpoint: String,
        mac: String,
        token: String?,
        type: String,
        action: String,
        params: Map<String, String>,
        parser: (JsonElement) -> List<T>,
        idSelector: (T) -> String,
    ): Result<List<T>> = try {
        // Only the "category" entry of params is used, defaulting to "*". providerID is empty and
        // seenIds is fresh, so de-duplication applies only within this one call.
        // fetchCategoryItems always requests get_ordered_list; action appears only in the warning.
        Result.success(fetchCategoryItems(endpoint, mac, token, "", params["category"] ?: "*", type, mutableSetOf(), idSelector, parser))
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine does not turn into a
        // Result.failure and get skipped like a broken category.
        throw error
    } catch (error: Exception) {
        Log.w("AkiStalker", "$type/$action failed: ${error.message}")
        Result.failure(error)
    }

    /**
     * Pages through get_ordered_list for one category until the number of new titles reaches the
     * portal's reported total. It also stops after three consecutive empty pages, or at once when
     * the total is 0. Each page gets up to three attempts with 2 s and 5 s pauses, on top of
     * executeAction's own retries. The method throws IOException when a page cannot be fetched,
     * when a page repeats, or when fewer titles than reported arrive.
     */
    private suspend fun <T> fetchCategoryItems(
        endpoint: String,
        mac: String,
        token: String?,
        providerID: String,
        categoryId: String,
        type: String,
        seenIds: MutableSet<String>,
        idSelector: (T) -> String,
        parser: (JsonElement) -> List<T>,
        onProgress: (suspend (List<T>) -> Unit)? = null,
    ): List<T> {
        val results = mutableListOf<T>()
        var page = 1
        // Stays at Int.MAX_VALUE until a response reports a total, so the loop then runs only
        // until the empty-page limit.
        var totalItems = Int.MAX_VALUE
        var fetchedCount = 0
        var consecutiveEmptyPages = 0
        // The page size is sent under three parameter names (max_page_items, per_page, limit), so
        // the value applies whichever name the portal reads.
        val pageSize = 1000
        val seenIdsInCategory = mutableSetOf<String>()
        
        // The final completeness check runs only if some response actually reported a count.
        var hasItemsCount = false
        while (fetchedCount < totalItems) {
            if (consecutiveEmptyPages >= 3) {
                break // Safety threshold
            }
            
            val params = mapOf("category" to categoryId, "p" to page.toString(), "max_page_items" to pageSize.toString(), "per_page" to pageSize.toString(), "limit" to pageSize.toString())
            var lastEx: Exception? = null
            var received = false
            var pageList: List<T> = emptyList()
            // An attempt that keeps returning an empty page without an exception ends with
            // received true and lastEx null; the empty page is then counted below instead of
            // thrown.
            for (attempt in 1..3) {
                try {
                    val response = executeAction(
                        endpoint, 
                        mac, 
                        token, 
                        type = type, 
                        action = "get_ordered_list", 
                        params = params
                    )
                    received = true

                    val jsonObj = response as? JsonObject
                    if (jsonObj != null) {
                        val js = jsonObj["js"] as? JsonObject
                        // The total is looked up in this order: js.total_items, js.total, then the
                        // same two keys at the root. A negative or non-numeric value leaves the
                        // previous total in place.
                        val totalVal = js?.get("total_items") ?: js?.get("total") ?: jsonObj["total_items"] ?: jsonObj["total"]
                        val parsedTotal = parseInt(totalVal)
                        if (parsedTotal != null && parsedTotal >= 0) {
                            totalItems = parsedTotal
                            hasItemsCount = true
                        }
                    }

                    pageList = parser(response)
                    lastEx = null
                    // An empty page while more titles are expected is retried
                    if (pageList.isNotEmpty() || totalItems == 0 || fetchedCount >= totalItems) {
                        break
                    }
                } catch (ex: Exception) {
                    // Rethrown before the warning so that cancellation ends the loop instead of
                    // using up attempts.
                    if (ex is CancellationException) throw ex
                    Log.w("AkiStalker", "$type category $categoryId page $page attempt $attempt failed")
                    lastEx = ex
                }
                if (attempt < 3) {
                    delay(if (attempt == 1) 2000L else 5000L)
                }
            }
            
            // Reached with lastEx set only when the third attempt threw. A failure followed by a
            // successful attempt clears lastEx at the success.
            if (!received || lastEx != null) {
                throw IOException("$type catalog page $page could not be downloaded", lastEx)
            }

            // A reported total of 0 ends the category with an empty result, and the completeness
            // check passes.
            if (totalItems == 0) break
            
            // An empty page moves on to the next page number. After three in a row, the loop ends;
            // if a count was reported and not reached, the check below throws.
            if (pageList.isEmpty()) {
                page++
                consecutiveEmptyPages++
                continue
            }
            consecutiveEmptyPages = 0
            
            // Two sets deduplicate here. seenIdsInCategory drops titles this category already
            // returned, and only those count towards fetchedCount. seenIds is shared across
            // categories, so a title listed in several categories is counted but added to results
            // once. Example: the portal reports 30 titles and page 1 returns 20, 5 of them seen in
            // an earlier category; fetchedCount becomes 20 and results gains 15.
            val newItems = pageList.filter { item -> seenIdsInCategory.add(idSelector(item)) }
            val uniqueItems = newItems.filter { item -> seenIds.add(idSelector(item)) }
            val hasNewInPage = newItems.isNotEmpty()

            // A page whose IDs were all seen earlier in this category means the portal is not
            // advancing with p. Stopping here prevents an endless loop over the same page.
            if (!hasNewInPage) {
                throw IOException("$type provider repeated page $page; catalog is incomplete")
            }

            fetchedCount += newItems.size
            results.addAll(uniqueItems)
                
            // Progress is reported on page 1 and on every 50th page, plus once more at the end.
            if (page == 1 || page % 50 == 0) {
                onProgress?.invoke(results.toList())
            }
            
            // A 200 ms pause separates successful pages.
            delay(200L)
            page++
        }
        
        // Example: the portal reports 30 titles, but only 20 new ones arrive before three empty
        // pages. This throws "20 of 30 titles" rather than returning a partial catalog.
        if (hasItemsCount && fetchedCount < totalItems) {
            throw IOException("$type catalog incomplete: $fetchedCount of $totalItems titles")
        }
        onProgress?.invoke(results.toList())
        return results
    }

    /**
     * Fetches one series' episodes and groups them into seasons sorted by number. It throws when
     * credentials are missing.
     */
    suspend fun fetchSeriesDetails(providerID: String, portalURL: String, seriesID: String): List<Season> = withContext(Dispatchers.IO) {
        val creds = credentialStore.loadStalkerCredentials(providerID) ?: error("Missing credentials for Stalker provider $providerID")
        val endpoint = normalizePortalEndpoint(portalURL)
        val token = ensureHandshake(providerID, endpoint, creds.macAddress)

        // Keeps the part before the first colon, so "123:2" becomes "123". Only the
        // get_ordered_list fallback uses it; get_episodes receives the full seriesID.
        val baseId = if (seriesID.contains(":")) seriesID.substringBefore(":") else seriesID

        var episodesList: List<JsonObject> = emptyList()

        // A failing get_episodes is logged and replaced by get_ordered_list, except on a limit
        // error, which the fallback would only repeat. A failure of that fallback propagates to
        // the caller.
        try {
            val res = executeAction(
                endpoint, creds.macAddress, token, type = "series", action = "get_episodes",
                params = mapOf("movie_id" to seriesID, "series_id" to seriesID)
            )
            episodesList = extractJsonList(res)
        } catch (e: Exception) {
            if (ConnectionUsageMessage.isLimitError(e.message ?: "")) throw e
            Log.w("AkiStalker", "get_episodes failed for $seriesID: ${e.message}; falling back to get_ordered_list")
        }

        // The fallback also runs when get_episodes succeeded but yielded no list items.
        if (episodesList.isEmpty()) {
            val fallbackRes = executeAction(
                endpoint, creds.macAddress, token, type = "series", action = "get_ordered_list",
                params = mapOf("movie_id" to baseId, "season_id" to "0", "episode_id" to "0")
            )
            episodesList = extractJsonList(fallbackRes)
        }

        Log.i("AkiStalker", "fetchSeriesDetails extracted ${episodesList.size} items for series $seriesID (baseID=$baseId)")

        val seasonsMap = mutableMapOf<Int, MutableList<Episode>>()

        // Items that have neither id nor movie_id are skipped entirely.
        episodesList.forEachIndexed { index, episodeJson ->
            val cmd = safeString(episodeJson["cmd"]) ?: safeString(episodeJson["command"]) ?: ""
            val epId = safeString(episodeJson["id"]) ?: safeString(episodeJson["movie_id"])
            
            if (epId != null) {
                // The season comes from season or season_number, else from the digits after the
                // last colon of the ID (epId "77:3" gives 3), else from the item's position plus
                // one.
                val seasonNum = parseInt(episodeJson["season"] ?: episodeJson["season_number"]) ?: epId.substringAfterLast(":", "").toIntOrNull() ?: (index + 1)
                
                val seriesField = episodeJson["series"]
                // When "series" is a non-empty array and a cmd exists, the item stands for a whole
                // season. One Episode is made per listed number, all sharing the same cmd.
                // Example: epId "55" with series [1, 2] gives "55:1" and "55:2".
                // resolvePlaybackURL later sends the part after the colon as the series parameter.
                if (seriesField is JsonArray && seriesField.isNotEmpty() && cmd.isNotEmpty()) {
                    seriesField.forEachIndexed { eIdx, epNumNode ->
                        val epNum = parseInt(epNumNode) ?: (eIdx + 1)
                        val compositeId = "$epId:$epNum"
                        val placeholder = createPlaceholderUrl(providerID, "episode", compositeId, cmd)
                        val ep = Episode(
                            id = "$providerID-series-$seriesID-ep-$compositeId",
                            providerEpisodeID = compositeId,
                            title = "Episode $epNum",
                            seasonNumber = seasonNum,
                            episodeNumber = epNum,
                            streamURL = placeholder,
                        )
                        seasonsMap.getOrPut(seasonNum) { mutableListOf() }.add(ep)
                    }
                } else {
                    // In the single-episode case, a scalar "series" field is read first as the
                    // episode number, then episode, then episode_num, then the position.
                    val epNum = parseInt(episodeJson["series"]) ?: parseInt(episodeJson["episode"]) ?: parseInt(episodeJson["episode_num"]) ?: (index + 1)
                    val epName = safeString(episodeJson["name"]) ?: safeString(episodeJson["title"]) ?: "Episode $epNum"
                    val placeholder = createPlaceholderUrl(providerID, "episode", epId, cmd)
                    val ep = Episode(
                        id = "$providerID-series-$seriesID-ep-$epId",
                        providerEpisodeID = epId,
                        title = epName,
                        seasonNumber = seasonNum,
                        episodeNumber = epNum,
                        streamURL = placeholder,
                    )
                    seasonsMap.getOrPut(seasonNum) { mutableListOf() }.add(ep)
                }
            }
        }

        // Episodes with the same number are all kept; sortedBy is stable, so they stay in portal
        // order.
        val seasons = seasonsMap.entries.sortedBy { it.key }.map { (seasonNum, epList) ->
            Season(
                id = "${providerID}-series-${seriesID}_s$seasonNum",
                seasonNumber = seasonNum,
                title = "Season $seasonNum",
                episodes = epList.sortedBy { it.episodeNumber },
            )
        }

        Log.i("AkiStalker", "Parsed ${seasons.size} total seasons for series $seriesID")
        seasons
    }

    /**
     * Turns a stored placeholder's cmd into a stream URL through create_link and throws when
     * credentials are missing. live_channel uses the itv type; every other kind uses vod.
     */
    suspend fun resolvePlaybackURL(providerID: String, portalURL: String, kind: String, contentID: String, rawCmd: String): String = withContext(Dispatchers.IO) {
        val creds = credentialStore.loadStalkerCredentials(providerID) ?: error("Missing credentials for Stalker provider $providerID")
        val endpoint = normalizePortalEndpoint(portalURL)
        val token = ensureHandshake(providerID, endpoint, creds.macAddress)
        
        // A cmd starting with "%" is treated as URL-encoded and decoded once; any other value is
        // used as it is.
        val decodedCmd = if (rawCmd.startsWith("%")) URLDecoder.decode(rawCmd, "UTF-8") else rawCmd
        Log.i("AkiStalker", "Resolving playback URL: provider=$providerID kind=$kind")
        
        val actionType = if (kind == "live_channel") "itv" else "vod"
        // For episodes, the part after the last colon is the episode number ("55:2" gives "2");
        // other kinds send "0".
        val seriesParam = if (kind == "episode") {
            if (contentID.contains(":")) contentID.substringAfterLast(":") else contentID
        } else "0"

        val linkRes = executeAction(
            endpoint, creds.macAddress, token, type = actionType, action = "create_link",
            params = mapOf("cmd" to decodedCmd, "series" to seriesParam, "forced_storage" to "undefined", "disable_ad" to "0", "download" to "0")
        )

        // Limit messages are looked for under error, message and error_msg in the root, js and
        // data objects. They are checked before any link is read, so a limit reply never falls
        // back to the catalog URL.
        val resolvedLink = if (linkRes is JsonObject) {
            listOfNotNull(
                linkRes,
                linkRes["js"] as? JsonObject,
                linkRes["data"] as? JsonObject,
            ).forEach { node ->
                listOf("error", "message", "error_msg").forEach { key ->
                    val message = ((node[key] as? JsonPrimitive)?.content ?: "")
                    if (ConnectionUsageMessage.isLimitError(message)) {
                        throw IOException("Provider connection limit reached.")
                    }
                }
            }
            // The link is read from js when js is an object, otherwise from the root. An empty cmd
            // or url counts as no link.
            val js = linkRes["js"]
            if (js is JsonObject) {
                // Prefer cmd over url
                (contentOf(js, "cmd") ?: contentOf(js, "url"))?.takeIf { it.isNotEmpty() }?.let { extractRealUrl(it) }
            } else {
                (contentOf(linkRes, "cmd") ?: contentOf(linkRes, "url"))?.takeIf { it.isNotEmpty() }?.let { extractRealUrl(it) }
            }
        } else null

        // The catalog URL comes from the stored cmd and serves both as the repair source and as
        // the final fallback.
        val catalogUrl = extractRealUrl(decodedCmd)
        val repairedLink = resolvedLink?.let { repairEmptyStream(it, catalogUrl) }

        // Preference order: repaired link, then the catalog URL if the portal gave nothing, then
        // the portal's link. Example: a resolved link ending in "?stream=&x=1" and a catalog cmd
        // whose stream is 42 give "?stream=42&x=1".
        val resolved = if (repairedLink != null) {
            Log.w("AkiStalker", "Repaired empty stream query parameter in resolved URL using catalog URL")
            repairedLink
        } else if (resolvedLink.isNullOrBlank()) {
            Log.w("AkiStalker", "Portal create_link did not return URL; falling back to catalog URL")
            catalogUrl
        } else {
            resolvedLink
        }

        Log.i("AkiStalker", "Resolved playable stream URL for provider=$providerID")
        resolved
    }

    /** Returns primitive string value of an object property, or null. */
    private fun contentOf(obj: JsonObject, key: String): String? =
        obj[key]?.jsonPrimitive?.contentOrNull

    /** Repairs empty stream= param in resolved URLs using the catalog URL's stream id. */
    private fun repairEmptyStream(resolvedUrl: String, catalogUrl: String): String? {
        // Returns null for "nothing to repair", and the caller then keeps the resolved link as it
        // is.
        return try {
            val catalogUri = Uri.parse(catalogUrl)
            val streamValue = catalogUri.getQueryParameter("stream")
            // Without a non-blank stream value in the catalog URL, there is nothing to copy.
            if (streamValue.isNullOrBlank()) return null
            // Only an empty stream parameter is repaired, either followed by "&" or at the very
            // end; a filled one is never touched.
            if (!resolvedUrl.contains("stream=&") && !resolvedUrl.endsWith("stream=")) return null
            resolvedUrl
                .replace("stream=&", "stream=$streamValue&")
                .replace(Regex("stream=\$"), "stream=$streamValue")
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Example: "ffmpeg http…/a.ts opts" gives "http…/a.ts". Prefixes are checked in list order and
     * each is stripped at most once.
     */
    private fun extractRealUrl(cmd: String): String {
        var url = cmd.trim()
        // Strip known player prefixes before the real URL
        for (prefix in listOf("ffmpeg ", "ffrt ", "fplay ")) {
            if (url.startsWith(prefix, ignoreCase = true)) {
                url = url.substring(prefix.length).trim()
            }
        }
        
        val spaceIndex = url.indexOf(" ")
        // Trailing text after the first space is cut only when what remains starts with http, so
        // other commands keep their arguments.
        if (spaceIndex > 0 && url.startsWith("http", ignoreCase = true)) {
            url = url.substring(0, spaceIndex)
        }
        return url
    }

    /**
     * Returns the cached token for the provider without contacting the portal. Otherwise it tries
     * stb/handshake (js.token, then a root token), then stb/get_profile (js.token). The first
     * non-empty token found is cached process-wide under the provider ID. A null result means
     * later actions send only the MAC cookie.
     */
    internal suspend fun ensureHandshake(providerID: String, endpoint: String, mac: String): String? {
        val cached = tokenCache[providerID]
        if (cached != null) {
            Log.i("AkiStalker", "Reusing cached authentication token for provider=$providerID")
            return cached
        }

        Log.i("AkiStalker", "Performing Stalker handshake for provider=$providerID")
        val response = executeAction(endpoint, mac, token = null, type = "stb", action = "handshake")
        
        if (response is JsonObject) {
            // Token is read from js.token, falling back to a root-level token
            val handshakeToken = response["js"]?.jsonObject?.get("token")?.jsonPrimitive?.contentOrNull
                ?: response["token"]?.jsonPrimitive?.contentOrNull
            if (!handshakeToken.isNullOrEmpty()) {
                Log.i("AkiStalker", "Handshake successful! Stalker token retrieved.")
                tokenCache[providerID] = handshakeToken
                return handshakeToken
            }
        }
        
        Log.w("AkiStalker", "Handshake token missing in initial response; attempting fallback (stb/get_profile)...")
        val profileRes = executeAction(endpoint, mac, token = null, type = "stb", action = "get_profile")
        if (profileRes is JsonObject) {
            val fallbackToken = profileRes["js"]?.jsonObject?.get("token")?.jsonPrimitive?.contentOrNull
            if (!fallbackToken.isNullOrEmpty()) {
                Log.i("AkiStalker", "Fallback profile request successful! Stalker token retrieved.")
                tokenCache[providerID] = fallbackToken
                return fallbackToken
            }
        }
        
        Log.w("AkiStalker", "No authentication token provided by portal; continuing session without token.")
        return null
    }

    /**
     * Builds endpoint?type=…&action=… plus params, sends it as a MAG250-style request, and returns
     * the parsed JSON. With maxRetries = 3 there are up to four attempts with waits of 2, 5 and 10
     * s. A connection-limit error is rethrown at once without retrying.
     */
    internal suspend fun executeAction(
        endpoint: String,
        mac: String,
        token: String?,
        type: String,
        action: String,
        params: Map<String, String> = emptyMap(),
        maxRetries: Int = 3,
    ): JsonElement {
        val baseUrl = endpoint.toHttpUrlOrNull() 
            ?: throw IllegalArgumentException("Bad endpoint $endpoint")
        val urlBuilder = baseUrl.newBuilder()
        urlBuilder.addQueryParameter("type", type)
        urlBuilder.addQueryParameter("action", action)
        for ((k, v) in params) {
            urlBuilder.addQueryParameter(k, v)
        }
        val finalUrl = urlBuilder.build()

        // The MAC address always goes into the cookie; st_t is added only for a non-empty token.
        val cookieVal = buildString {
            append("mac=").append(mac)
            if (!token.isNullOrEmpty()) {
                append("; st_t=").append(token)
            }
        }

        val requestBuilder = Request.Builder()
            .url(finalUrl)
            .header("Cookie", cookieVal)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json, text/javascript, */*; q=0.01")
            .header("X-Requested-With", "XMLHttpRequest")
            .header("X-User-Agent", "Model: MAG250; Link: WiFi")

        // The bearer header requires a non-blank token, while the cookie only requires a non-empty
        // one.
        if (!token.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }

        val request = requestBuilder.build()
        var attempt = 0
        var lastException: Exception? = null

        while (attempt <= maxRetries) {
            attempt++
            try {
                client.newCall(request).execute().use { response ->
                    val bodyString = response.body.string()
                    // A failed response whose body mentions a connection limit becomes the limit
                    // exception, which the catch below rethrows untouched.
                    if (!response.isSuccessful && ConnectionUsageMessage.isLimitError(bodyString)) {
                        throw IOException("Provider connection limit reached.")
                    }
                    if (!response.isSuccessful) {
                        // Both branches throw an IOException that the catch below retries. The
                        // 429/5xx check changes only the message, so a 404 is retried as well.
                        if (response.code == 429 || response.code >= 500) {
                            if (attempt <= maxRetries) {
                                throw IOException("HTTP ${response.code} server error/throttling")
                            }
                        }
                        throw IOException("Stalker action $action failed: HTTP ${response.code}")
                    }
                    // A body that is not valid JSON throws here and is retried like a network
                    // failure.
                    return json.parseToJsonElement(bodyString)
                }
            } catch (e: Exception) {
                // Limit errors are matched by message, so they skip the retry and delay logic
                // completely.
                if (ConnectionUsageMessage.isLimitError(e.message ?: "")) throw e
                lastException = e
                if (attempt > maxRetries) {
                    Log.e("AkiStalker", "All ${maxRetries + 1} attempts failed for $type/$action: ${e.message}")
                    break
                }
                // The waits grow with each attempt; attempts after the third wait 15 s.
                val delayMs = when (attempt) {
                    1 -> 2000L
                    2 -> 5000L
                    3 -> 10000L
                    else -> 15000L
                }
                Log.w("AkiStalker", "Network failure on $type/$action (attempt $attempt/${maxRetries + 1}): ${e.message}. Retrying in ${delayMs}ms...")
                delay(delayMs)
            }
        }
        // Throws the last attempt's exception; the fallback IOException is reached only if
        // maxRetries is negative.
        throw lastException ?: IOException("Unknown networking failure for $type/$action")
    }

    /**
     * Entries without an id are dropped. idPrefix is prepended, so "vod_cat_" and "12" give
     * "vod_cat_12". A missing name becomes "Category".
     */
    internal fun parseCategories(body: JsonElement, idPrefix: String = ""): List<StalkerLiveCategory> {
        val list = extractJsonList(body)
        return list.mapNotNull { json ->
            val rawId = safeString(json["id"]) ?: return@mapNotNull null
            val id = if (idPrefix.isNotEmpty()) idPrefix + rawId else rawId
            val name = safeString(json["title"]) ?: safeString(json["name"]) ?: "Category"
            StalkerLiveCategory(id, name)
        }
    }

    /**
     * Channels without an id are dropped. The group ID is "live_cat_" plus tv_genre_id or
     * category_id. The placeholder kind live_channel makes resolvePlaybackURL use the itv type.
     */
    internal fun parseChannels(providerID: String, body: JsonElement): List<Channel> {
        val list = extractJsonList(body)
        return list.mapNotNull { json ->
            val id = safeString(json["id"]) ?: return@mapNotNull null
            val name = safeString(json["name"]) ?: safeString(json["title"]) ?: "Channel"
            val genre = safeString(json["tv_genre_id"]) ?: safeString(json["category_id"])
            val logo = safeString(json["logo"])
            val cmd = safeString(json["cmd"])
            val placeholder = createPlaceholderUrl(providerID, "live_channel", id, cmd)
            Channel(
                id = "$providerID-ch-$id",
                name = name,
                groupID = if (genre != null) "live_cat_$genre" else null,
                streamURL = placeholder,
                logoURL = logo,
            )
        }
    }

    /**
     * An empty category or "0" gives no categoryID, which matches the filter that treats "0" as a
     * global bucket. A missing cmd still yields a placeholder with an empty cmd.
     */
    internal fun parseMovies(providerID: String, body: JsonElement): List<Movie> {
        val list = extractJsonList(body)
        return list.mapNotNull { json ->
            val id = safeString(json["id"]) ?: return@mapNotNull null
            val name = safeString(json["name"]) ?: safeString(json["title"]) ?: "Movie"
            val categoryId = safeString(json["category_id"]) ?: safeString(json["category"])
            val poster = safeString(json["screenshot_uri"]) ?: safeString(json["cover"])
            val cmd = safeString(json["cmd"])
            val placeholder = createPlaceholderUrl(providerID, "movie", id, cmd)
            Movie(
                id = "$providerID-movie-$id",
                providerMovieID = id,
                name = name,
                categoryID = if (!categoryId.isNullOrEmpty() && categoryId != "0") "vod_cat_$categoryId" else null,
                streamURL = placeholder,
                posterURL = poster,
                summary = safeString(json["description"]),
                year = safeString(json["year"]),
                rating = safeString(json["rating_imdb"]),
                cast = safeString(json["actors"])
            )
        }
    }

    /**
     * Series carry no stream placeholder; their episodes and cmds come later from
     * fetchSeriesDetails. The portal's year field is stored as releaseDate.
     */
    internal fun parseSeries(providerID: String, body: JsonElement): List<Series> {
        val list = extractJsonList(body)
        return list.mapNotNull { json ->
            val id = safeString(json["id"]) ?: return@mapNotNull null
            val name = safeString(json["name"]) ?: safeString(json["title"]) ?: "Series"
            val categoryId = safeString(json["category_id"]) ?: safeString(json["category"])
            val poster = safeString(json["screenshot_uri"]) ?: safeString(json["cover"])

            Series(
                id = "$providerID-series-$id",
                providerSeriesID = id,
                name = name,
                categoryID = if (!categoryId.isNullOrEmpty() && categoryId != "0") "series_cat_$categoryId" else null,
                coverURL = poster,
                summary = safeString(json["description"]),
                cast = safeString(json["actors"]),
                releaseDate = safeString(json["year"]),
                rating = safeString(json["rating_imdb"])
            )
        }
    }

    /**
     * Finds the item list in this order: a root array; js as an array; js.data or js.list (an
     * array, or an object's values); then root data, list or results. Non-object entries are
     * dropped, and anything else gives an empty list.
     */
    private fun extractJsonList(element: JsonElement): List<JsonObject> {
        return when (element) {
            is JsonArray -> element.filterIsInstance<JsonObject>()
            is JsonObject -> {
                val js = element["js"]
                // Root-level data/list/results, used when js holds no list
                val fromRoot: () -> List<JsonObject> = {
                    val rootData = element["data"] ?: element["list"] ?: element["results"]
                    when (rootData) {
                        is JsonArray -> rootData.filterIsInstance<JsonObject>()
                        is JsonObject -> rootData.values.filterIsInstance<JsonObject>()
                        else -> emptyList()
                    }
                }
                when (js) {
                    is JsonArray -> js.filterIsInstance<JsonObject>()
                    is JsonObject -> {
                        val data = js["data"] ?: js["list"]
                        when (data) {
                            is JsonArray -> data.filterIsInstance<JsonObject>()
                            is JsonObject -> data.values.filterIsInstance<JsonObject>()
                            else -> fromRoot()
                        }
                    }
                    else -> fromRoot()
                }
            }
            else -> emptyList()
        }
    }

    /**
     * Accepts JSON numbers and numeric strings, so both 12 and "12" give 12. Decimals, JSON null,
     * arrays and objects give null.
     */
    private fun parseInt(el: JsonElement?): Int? {
        val prim = el as? JsonPrimitive ?: return null
        return prim.intOrNull ?: prim.contentOrNull?.toIntOrNull()
    }

    /**
     * JSON null gives null. Numbers and booleans come back as their text (42 becomes "42"), and
     * arrays or objects give null.
     */
    private fun safeString(el: JsonElement?): String? {
        val prim = el as? JsonPrimitive ?: return null
        return prim.contentOrNull
    }

    /**
     * tokenCache lives in the companion, so tokens are shared by all instances and keyed only by
     * provider ID, not by endpoint.
     */
    companion object {
        // User agent of a MAG250 set-top box.
        const val USER_AGENT =
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 " +
            "(KHTML, like Gecko) MAG250 stbapp ver: 4 rev: 2721 Mobile Safari/533.3"

        /** Per-provider session token cache. */
        internal val tokenCache = java.util.concurrent.ConcurrentHashMap<String, String>()

        /**
         * Maps a user-entered portal address to the URL that actions are sent to; an unparsable
         * address throws IllegalArgumentException. Addresses that already end in server/load.php
         * or portal.php are returned unchanged, query included. Empty segments are ignored, so a
         * trailing slash makes no difference.
         */
        fun normalizePortalEndpoint(rawUrl: String): String {
            val input = rawUrl.trim()
            val url = input.toHttpUrlOrNull() ?: throw IllegalArgumentException("Invalid Stalker URL: $input")
            val segments = url.pathSegments.filter { it.isNotEmpty() }.toMutableList()
            
            // Check if we're already pointing to server/load.php or portal.php
            val isLoad = segments.takeLast(2) == listOf("server", "load.php")
            val isPortal = segments.lastOrNull() == "portal.php"
            
            if (isLoad || isPortal) {
                return url.toString()
            }

            val builder = url.newBuilder()
            
            // Find the last "stalker_portal" segment (kept in the path)
            val stalkerIdx = segments.indexOfLast { it.equals("stalker_portal", ignoreCase = true) }
            // Everything after the last stalker_portal segment is replaced:
            // "/a/stalker_portal/c/index.html" becomes "/a/stalker_portal/server/load.php".
            if (stalkerIdx >= 0) {
                val newPathList = segments.subList(0, stalkerIdx + 1) + listOf("server", "load.php")
                builder.encodedPath("/" + newPathList.joinToString("/"))
            } else {
                // Strip trailing 'c' if present
                if (segments.lastOrNull()?.equals("c", ignoreCase = true) == true) {
                    segments.removeAt(segments.size - 1)
                }
                segments.add("portal.php")
                builder.encodedPath("/" + segments.joinToString("/"))
            }
            
            return builder.build().toString()
        }

        fun createPlaceholderUrl(providerID: String, kind: String, contentID: String, cmd: String?): String {
            val encodedCmd = cmd?.let { URLEncoder.encode(it, "UTF-8") }
            return "norronix-stalker://$providerID/$kind/$contentID?cmd=${encodedCmd ?: ""}"
        }
    }
}
