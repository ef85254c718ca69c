package com.norronix.app.data

import android.os.SystemClock
import android.util.Log
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.data.entities.ProviderEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Keeps a prepared TV library in a startup cache: loads it from the cache or rebuilds it
// from the database, and persists it while the catalog signature still matches.
class DataRepository(
    private val dao: AkiDao,
    private val startupCache: TVStartupLibraryCache?,
) {
    private val startupLibraryMutex = Mutex()
    private var persistedStartupSignature: String? = null

    suspend fun loadPreparedLibrary(
        sources: List<ProviderEntity>,
        persist: Boolean,
    ): PreparedTVLibrary = withContext(Dispatchers.IO) {
        // The mutex serializes loads and persists, so cache writes and updates to
        // persistedStartupSignature never interleave.
        startupLibraryMutex.withLock {
            if (sources.isEmpty()) return@withContext PreparedTVLibrary(
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
                emptyMap(),
            )
            val signature = startupCatalogKey(sources)
            // Sources of kind "xmltv" always count as complete. Any other source needs a refresh
            // time and a complete catalog, or the cache is neither read nor written.
            val complete = sources.all { it.sourceKind == "xmltv" || (it.lastRefreshedAt != null && hasCompleteCatalog(it.id)) }
            if (complete && startupCache != null) {
                val compatible = startupCache.read(signature, true)
                if (compatible != null) {
                    // A hit read below version 2 leaves the signature unset, so a later
                    // persistPreparedLibrary call rewrites the cache even without force.
                    persistedStartupSignature = signature.takeIf { startupCache.lastReadVersion >= 2 }
                    Log.i(
                        "AkiStartupTiming",
                        "prepared_cache=hit channels=${compatible.channels.size} movies=${compatible.movies.size} series=${compatible.series.size}",
                    )
                    return@withContext compatible
                }
            }
            // This is cleared before rebuilding so a later persist call is not skipped as already
            // saved.
            persistedStartupSignature = null
            Log.i("AkiStartupTiming", "prepared_cache=miss rebuilding_from_room")
            val providerIds = sources.map { it.id }.toHashSet()
            val startedAt = SystemClock.elapsedRealtime()
            // The four reads run concurrently and are awaited together before the build starts.
            val channelRead = async { dao.getChannelsForProviders(providerIds) }
            val movieRead = async { dao.getMoviesForProviders(providerIds) }
            val seriesRead = async { dao.getSeriesForProviders(providerIds) }
            val groupRead = async { dao.getGroupsForProviders(providerIds) }
            val channelList = channelRead.await()
            val movieList = movieRead.await()
            val seriesList = seriesRead.await()
            val groupList = groupRead.await()
            Log.i("AkiStartupTiming", "prepared_cache_room_read_ms=${SystemClock.elapsedRealtime() - startedAt}")
            val preparedLibrary = withContext(Dispatchers.Default) {
                buildLibrary(channelList, movieList, seriesList, groupList)
            }
            // If the load was cancelled during the build, this throws before anything is written
            // to the cache.
            currentCoroutineContext().ensureActive()
            // Providers may change while Room is being read or while the
            // off-main-thread build runs. Persist only if the database
            // signature is unchanged after the build.
            if (persist && complete) {
                val currentProviders = dao.getAllProviders().first()
                if (signature == startupCatalogKey(currentProviders)) {
                    writePreparedLibrary(signature, preparedLibrary)
                }
            }
            preparedLibrary
        }
    }

    suspend fun persistPreparedLibrary(
        sources: List<ProviderEntity>,
        library: PreparedTVLibrary,
        force: Boolean = false,
    ) {
        withContext(Dispatchers.IO) {
            startupLibraryMutex.withLock {
                val signature = startupCatalogKey(sources)
                val currentProviders = dao.getAllProviders().first()
                // The check runs against the providers in the database, not the list passed in, so
                // a stale library is dropped.
                if (signature != startupCatalogKey(currentProviders)) return@withContext
                if (currentProviders.any {
                        it.sourceKind != "xmltv" &&
                            (it.lastRefreshedAt == null || !hasCompleteCatalog(it.id))
                    }
                ) {
                    return@withContext
                }
                // The same signature is written only once unless force is set.
                if (!force && persistedStartupSignature == signature) return@withContext
                writePreparedLibrary(signature, library)
            }
        }
    }

    private fun writePreparedLibrary(
        signature: String,
        library: PreparedTVLibrary,
    ) {
        try {
            startupCache?.write(signature, library)
            persistedStartupSignature = signature
            Log.i("AkiStartupTiming", "prepared_cache_saved")
        } catch (e: Exception) {
            Log.w("AkiStartupTiming", "prepared_cache_write_failed")
        }
    }

}
