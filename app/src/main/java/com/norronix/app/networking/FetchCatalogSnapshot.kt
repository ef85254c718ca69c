/*
 * Builds a full catalog snapshot for a Stalker portal provider: it loads the stored MAC
 * credentials, performs the handshake, fetches live, movie and series categories plus live
 * channels in sequence, then fetches movies and series concurrently. Categories and channels are
 * required, so a failure in any of those four requests is rethrown to the caller, while a failed
 * movie or series category is only logged and skipped. The optional callback receives a partial
 * snapshot after channels, a growing one after each successful movie or series request, and
 * finally the finished one. The two concurrent jobs share the current movie and series lists
 * behind one mutex.
 */
package com.norronix.app.networking

import android.util.Log
import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun StalkerPortalService.buildCatalogSnapshot(
    providerID: String,
    portalURL: String,
    onProgressSnapshot: (suspend (CatalogSnapshot) -> Unit)? = null
): CatalogSnapshot? {
    Log.i("AkiStalker", "Starting Stalker catalog synchronization for provider=$providerID portal=$portalURL")

    // Null is returned only when no credentials are stored; every later failure either throws or
    // is logged and tolerated.
    val credentials = credentialStore.loadStalkerCredentials(providerID) ?: run {
        Log.e("AkiStalker", "Missing credentials for Stalker provider $providerID")
        return null
    }

    val endpoint = StalkerPortalService.normalizePortalEndpoint(portalURL)
    Log.i("AkiStalker", "Normalized portal URL to API endpoint: $endpoint")

    // The token may be null, and it is still passed to every request below without a check.
    val token = ensureHandshake(providerID, endpoint, credentials.macAddress)
    Log.i("AkiStalker", "Handshake completed for provider=$providerID token=${if (token != null) "acquired" else "none"}")

    Log.i("AkiStalker", "Step 1/6: Fetching Live TV Categories (itv/get_genres)...")
    // runCatching with onFailure only adds a log line; getOrThrow rethrows the error, so the whole
    // sync aborts with that exception instead of continuing without live categories.
    val liveGroups = runCatching {
        parseCategories(executeAction(endpoint, credentials.macAddress, token, "itv", "get_genres"), "live_cat_")
            .map { ChannelGroup(id = it.id, name = it.name) }
    }.onFailure { error -> Log.w("AkiStalker", "Step 1/6: Could not fetch Live TV Categories: ${error.message}") }
     .getOrThrow()
    Log.i("AkiStalker", "Step 1/6 Complete: Parsed ${liveGroups.size} Live TV Categories.")
    System.gc()

    Log.i("AkiStalker", "Step 2/6: Fetching VOD Movie Categories (vod/get_categories)...")
    val movieCategories = runCatching {
        parseCategories(executeAction(endpoint, credentials.macAddress, token, "vod", "get_categories"), "vod_cat_")
            .map { ChannelGroup(id = it.id, name = it.name) }
    }.onFailure { error -> Log.w("AkiStalker", "Step 2/6: Could not fetch VOD Movie Categories: ${error.message}") }
     .getOrThrow()
    Log.i("AkiStalker", "Step 2/6 Complete: Parsed ${movieCategories.size} Movie Categories.")
    System.gc()

    Log.i("AkiStalker", "Step 3/6: Fetching Series Categories (series/get_categories)...")
    val seriesCategories = runCatching {
        parseCategories(executeAction(endpoint, credentials.macAddress, token, "series", "get_categories"), "series_cat_")
            .map { ChannelGroup(id = it.id, name = it.name) }
    }.onFailure { error -> Log.w("AkiStalker", "Step 3/6: Could not fetch Series Categories: ${error.message}") }
     .getOrThrow()
    Log.i("AkiStalker", "Step 3/6 Complete: Parsed ${seriesCategories.size} Series Categories.")
    System.gc()

    // When ids repeat, distinctBy keeps the first occurrence, so a live group wins over a movie
    // category and a movie category wins over a series category with the same id.
    val allGroups = (liveGroups + movieCategories + seriesCategories)
        .distinctBy { it.id }

    Log.i("AkiStalker", "Step 4/6: Fetching Live TV Channels (itv/get_all_channels)...")
    val channels = runCatching {
        parseChannels(providerID, executeAction(endpoint, credentials.macAddress, token, "itv", "get_all_channels"))
    }.onFailure { error -> Log.w("AkiStalker", "Step 4/6: Could not fetch Live TV Channels: ${error.message}") }
     .getOrThrow()
    Log.i("AkiStalker", "Step 4/6 Complete: Parsed ${channels.size} Live TV Channels.")
    System.gc()
    // Movies and series are empty here, so a listener can show groups and channels before the
    // slower VOD requests finish.
    val partialSnapshot = CatalogSnapshot(allGroups, channels, movieCategories, emptyList(), seriesCategories, emptyList())
    onProgressSnapshot?.invoke(partialSnapshot)

    // Shared by both async jobs below and read by publishProgress; each write and publish happens
    // under the mutex, so every emitted snapshot pairs one consistent movie list with one
    // consistent series list.
    var currentMovies = emptyList<Movie>()
    var currentSeries = emptyList<Series>()
    val mutex = Mutex()

    // Emits the catalog gathered so far to the progress callback.
    suspend fun publishProgress() {
        onProgressSnapshot?.invoke(
            CatalogSnapshot(allGroups, channels, movieCategories, currentMovies, seriesCategories, currentSeries)
        )
    }

    // Global categories ("*", "0" or a name of "All") list every title and would give each one that
    // category, as fetchPaginatedMovies notes; without another category the whole list is fetched.
    fun ChannelGroup.isGlobal(prefix: String) = id.removePrefix(prefix) in setOf("*", "0") || name.equals("All", ignoreCase = true)
    // For example, ids "vod_cat_*", "vod_cat_0" and "vod_cat_12" leave only the category with id
    // "vod_cat_12"; if only global ones exist the list is empty and the unfiltered fallback runs.
    val nonGlobalMovieCategories = movieCategories.filterNot { it.isGlobal("vod_cat_") }
    val nonGlobalSeriesCategories = seriesCategories.filterNot { it.isGlobal("series_cat_") }

    // Movies and series are fetched concurrently.
    val (movies, series) = coroutineScope {
        // Categories are walked one after another inside this job, but this job runs alongside the
        // series job.
        val movieJob = async {
            Log.i("AkiStalker", "Step 6/6: Fetching VOD Movies sequentially...")
            val fetchedMovies = mutableListOf<Movie>()
            if (nonGlobalMovieCategories.isNotEmpty()) {
                for ((index, cat) in nonGlobalMovieCategories.withIndex()) {
                    Log.i("AkiStalker", "Fetching VOD category ${index + 1}/${nonGlobalMovieCategories.size}: ${cat.name} (id=${cat.id})")
                    // The portal expects the bare category id, so "vod_cat_12" is sent as "12";
                    // each parsed movie is stamped with the full prefixed id so it can be matched
                    // to its ChannelGroup.
                    fetchStalkerCollection(endpoint, credentials.macAddress, token, "vod", "get_ordered_list", mapOf("category" to cat.id.removePrefix("vod_cat_")),
                        { element -> parseMovies(providerID, element).map { it.copy(categoryID = cat.id) } },
                        { movie -> movie.id }
                    ).onSuccess { catMovies ->
                        fetchedMovies.addAll(catMovies)
                        Log.i("AkiStalker", "VOD category ${cat.name} fetched ${catMovies.size} movies")
                        // toList hands the callback a new list, so later addAll calls on
                        // fetchedMovies do not change a snapshot already published.
                        mutex.withLock {
                            currentMovies = fetchedMovies.toList()
                            publishProgress()
                        }
                    }.onFailure { error ->
                        Log.w("AkiStalker", "Failed fetching VOD category ${cat.id}: ${error.message}")
                    }
                }
            } else {
                // Without a category besides the global ones, a single request with no category
                // filter is used.
                Log.i("AkiStalker", "No VOD categories found, falling back to fetching all movies")
                fetchStalkerCollection(endpoint, credentials.macAddress, token, "vod", "get_ordered_list", emptyMap(),
                    { element -> parseMovies(providerID, element) },
                    { movie -> movie.id }
                ).onSuccess { allMovies ->
                    fetchedMovies.addAll(allMovies)
                    Log.i("AkiStalker", "VOD all movies fetched ${allMovies.size} movies")
                    mutex.withLock {
                        currentMovies = fetchedMovies.toList()
                        publishProgress()
                    }
                }.onFailure { error ->
                    Log.w("AkiStalker", "Failed fetching all VOD movies: ${error.message}")
                }
            }
            // A movie listed in several categories is kept once with the first category it came
            // from; for example, id 7 fetched under categories A and then B keeps categoryID A.
            val finalMoviesList = fetchedMovies.distinctBy { it.id }
            // This update is not published; the deduplicated list reaches the callback only
            // through the final snapshot.
            mutex.withLock { currentMovies = finalMoviesList }
            Log.i("AkiStalker", "Step 6/6 Complete: Parsed ${finalMoviesList.size} unique Movies.")
            finalMoviesList
        }

        val seriesJob = async {
            Log.i("AkiStalker", "Step 7/7: Fetching Series sequentially...")
            val fetchedSeries = mutableListOf<Series>()
            if (nonGlobalSeriesCategories.isNotEmpty()) {
                for ((index, cat) in nonGlobalSeriesCategories.withIndex()) {
                    Log.i("AkiStalker", "Fetching Series category ${index + 1}/${nonGlobalSeriesCategories.size}: ${cat.name} (id=${cat.id})")
                    // Same pattern as the movie loop: the "series_cat_" prefix is stripped for the
                    // request and the full id is written into each parsed series.
                    fetchStalkerCollection(endpoint, credentials.macAddress, token, "series", "get_ordered_list", mapOf("category" to cat.id.removePrefix("series_cat_")),
                        { element -> parseSeries(providerID, element).map { it.copy(categoryID = cat.id) } },
                        { series -> series.id }
                    ).onSuccess { catSeries ->
                        fetchedSeries.addAll(catSeries)
                        Log.i("AkiStalker", "Series category ${cat.name} fetched ${catSeries.size} series")
                        mutex.withLock {
                            currentSeries = fetchedSeries.toList()
                            publishProgress()
                        }
                    }.onFailure { error ->
                        Log.w("AkiStalker", "Failed fetching Series category ${cat.id}: ${error.message}")
                    }
                }
            } else {
                Log.i("AkiStalker", "No Series categories found, falling back to fetching all series")
                fetchStalkerCollection(endpoint, credentials.macAddress, token, "series", "get_ordered_list", emptyMap(),
                    { element -> parseSeries(providerID, element) },
                    { series -> series.id }
                ).onSuccess { allSeries ->
                    fetchedSeries.addAll(allSeries)
                    Log.i("AkiStalker", "Series all series fetched ${allSeries.size} series")
                    mutex.withLock {
                        currentSeries = fetchedSeries.toList()
                        publishProgress()
                    }
                }.onFailure { error ->
                    Log.w("AkiStalker", "Failed fetching all Series: ${error.message}")
                }
            }
            // Deduplication by series id keeps the first category seen, as for movies.
            val finalSeriesList = fetchedSeries.distinctBy { it.id }
            mutex.withLock { currentSeries = finalSeriesList }
            Log.i("AkiStalker", "Step 7/7 Complete: Parsed ${finalSeriesList.size} unique Series.")
            finalSeriesList
        }

        // If either job throws, coroutineScope cancels the other one and rethrows, so no snapshot
        // is built.
        movieJob.await() to seriesJob.await()
    }

    val snapshot = CatalogSnapshot(
        groups = allGroups,
        channels = channels,
        movieCategories = movieCategories,
        movies = movies,
        seriesCategories = seriesCategories,
        series = series
    )
    // The finished snapshot is sent to the callback and also returned, so a listener sees the
    // deduplicated lists even though the last in-loop publish held undeduplicated ones.
    onProgressSnapshot?.invoke(snapshot)
    return snapshot
}
