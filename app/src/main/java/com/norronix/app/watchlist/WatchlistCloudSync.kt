/*
 * Keeps a local watchlist store in step with a remote service for one linked account at a time,
 * and uploads a catalog of titles alongside it. One process-wide instance runs account changes,
 * the exchange of pending operations and catalog uploads under a single mutex, so they never
 * overlap. Every store change starts a background sync, which does network work only once
 * configure has set an enabled account. Failures are reported through syncMessage instead of being
 * thrown, except cancellation.
 */
package com.norronix.app.watchlist

import android.content.Context
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class WatchlistCloudSync private constructor(context: Context) {
    private val store = WatchlistStore.get(context)
    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient.Builder().callTimeout(12, TimeUnit.SECONDS).build()
    @Volatile private var account: Account? = null
    private var catalog: String? = null
    private var publishedCatalog: String? = null
    private var publishedAt = 0L
    /**
     * Strictly increases: if the clock still reads 1000 after a previous value of 1000, the next
     * upload uses 1001.
     */
    private var catalogTimestamp = 0L
    /**
     * Lets only the newest publishCatalog call store its result.
     */
    private val catalogGeneration = java.util.concurrent.atomic.AtomicLong()
    private val message = MutableStateFlow<String?>(null)
    val syncMessage = message.asStateFlow()

    private data class Account(val device: String, val key: String, val enabled: Boolean) {
        // Lowercase hex SHA-256 of the normalized key, 64 characters long; the store is addressed
        // by this value, not by the key itself.
        val hash get() = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    init { store.onChange = { requestSync() } }

    suspend fun configure(device: String, key: String?, enabled: Boolean, authoritative: Boolean = false) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The key is trimmed and uppercased; a null or blank key gives a null account.
            val next = key?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }?.let { Account(device, it, enabled) }
            // Returns early for an unchanged account, unless authoritative is set and the result
            // is null, in which case the store is switched to null again.
            if (next == account && (!authoritative || next != null)) return@withLock
            store.switchAccount(next?.hash)
            account = next
            // Clearing this makes the next sync upload the catalog for the new account, however
            // recently it was sent before.
            publishedCatalog = null
        }
    }

    fun requestSync() { scope.launch { sync() } }

    /**
     * Joins the base URL, with any trailing slash removed, to the path and sends the raw key as a
     * bearer token; a non-success status or a missing body throws, and sync catches that.
     */
    private fun post(path: String, body: JSONObject, captured: Account): JSONObject {
        val url = "${com.norronix.app.BuildConfig.AKI_API_BASE_URL.trimEnd('/')}/v1/$path"
        val request = Request.Builder().url(url).header("Authorization", "Bearer ${captured.key}")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Watchlist sync unavailable")
            return JSONObject(response.body?.string() ?: error("Missing watchlist response"))
        }
    }

    suspend fun sync(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                // A missing or disabled account returns false without any network call.
                val captured = account?.takeIf { it.enabled } ?: run {
                    message.value = "Cloud watchlist sync requires an active linked NorroNix Pro license. Your titles remain saved locally."
                    return@withLock false
                }
                // Repeats while the store still reports pending operations after accepting a
                // response.
                do {
                    val operations = store.pending(captured.hash)
                    val response = post("watchlist/sync/${captured.device}", JSONObject().put("operations", operations), captured)
                    val sent = (0 until operations.length()).map { operations.getJSONObject(it).getString("operationID") }.toSet()
                    val acknowledged = response.getJSONArray("acknowledged")
                    val received = (0 until acknowledged.length()).map { acknowledged.getString(it) }.toSet()
                    // The server must acknowledge exactly the IDs that were sent; on a mismatch
                    // accept is skipped, so the store still holds those operations for the next
                    // attempt.
                    if (sent != received) error("Invalid acknowledgement")
                    store.accept(response, captured.hash)
                } while (store.pending(captured.hash).length() > 0)
                // An unchanged catalog is republished only after a day; upload goes in pages of 500 under one revision
                catalog?.takeIf { it != publishedCatalog || System.currentTimeMillis() - publishedAt > 86_400_000 }?.let { snapshot ->
                    val array = JSONArray(snapshot)
                    val revision = java.util.UUID.randomUUID().toString()
                    catalogTimestamp = maxOf(System.currentTimeMillis(), catalogTimestamp + 1)
                    val startedAt = catalogTimestamp
                    // For 1201 titles this gives (1201 + 499) / 500 = 3 pages (0–499, 500–999,
                    // 1000–1200); an empty catalog still sends one empty page.
                    val pageCount = ((array.length() + 499) / 500).coerceAtLeast(1)
                    for (page in 0 until pageCount) {
                        val titles = JSONArray((page * 500 until minOf((page + 1) * 500, array.length())).map { array.getJSONObject(it) })
                        val response = post("watchlist/catalog/${captured.device}", JSONObject().put("revision", revision)
                            .put("startedAt", startedAt).put("page", page).put("pageCount", pageCount).put("titles", titles), captured)
                        // Only the last page's response is checked; when it is not committed,
                        // publishedCatalog stays unchanged, so a later sync uploads the catalog
                        // again.
                        if (page == pageCount - 1 && !response.getBoolean("committed")) error("Catalog revision was superseded")
                    }
                    publishedCatalog = snapshot
                    publishedAt = System.currentTimeMillis()
                }
                message.value = null
                true
            } catch (error: CancellationException) {
                // Rethrown so cancellation reaches the caller instead of being reported as an
                // unavailable sync.
                throw error
            } catch (error: Exception) {
                message.value = "Cloud watchlist sync is unavailable. Your changes remain saved locally."
                false
            }
        }
    }

    suspend fun publishCatalog(movies: List<Movie>, series: List<Series>) {
        // The generation is taken before encoding; if a newer call starts meanwhile, this call
        // drops its result.
        val generation = catalogGeneration.incrementAndGet()
        val encoded = withContext(Dispatchers.Default) { encodeCatalog(movies, series) }
        mutex.withLock {
            if (generation != catalogGeneration.get()) return
            catalog = encoded
        }
        // Called after the lock is released, because sync takes the same mutex and Mutex is not
        // reentrant.
        sync()
    }

    /** The catalog's movies and series as one JSON array of title rows, each with its summary and languages. */
    private fun encodeCatalog(movies: List<Movie>, series: List<Series>): String =
        JSONArray((movies.map { WatchlistCatalogTitle.from(it) } + series.map { WatchlistCatalogTitle.from(it) }).map { title ->
            WatchlistStore.encode(title.entry).put("summary", title.summary ?: JSONObject.NULL)
                .put("languages", JSONArray(title.languages.map { it.name }))
        }).toString()

    companion object {
        @Volatile private var instance: WatchlistCloudSync? = null
        // Double-checked creation keeps a single instance, built from the application context.
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: WatchlistCloudSync(context.applicationContext).also { instance = it }
        }
    }
}
