/*
 * Tracks a playback session against a remote licensing API. While a stream plays with a license
 * key, a coroutine posts a heartbeat and a usage query every 25 seconds, and passes any changed
 * usage message to onNotice. The update method is the entry point: it ends the current lease
 * whenever the provider, stream or key changes, and after a playback failure it runs one usage
 * check instead of the loop. A revision counter, raised by stop, lets running coroutines see that
 * they are stale and drop their results.
 */
package com.norronix.app.networking

import android.content.Context
import com.norronix.app.DeviceIdentityManager
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.CloudContentIdentity
import com.norronix.app.models.ConnectionUsageMessage
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The counts function supplies a provider's (active, maximum) connection counts, and either value
 * may be null. The onNotice callback gets a message and a flag that is true only when the message
 * comes from a playback failure.
 */
class PlaybackConnectionMonitor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val platform: String,
    private val onNotice: (String, Boolean) -> Unit,
    private val counts: suspend (ProviderEntity) -> Pair<Int?, Int?>,
) {
    /**
     * Identifies one playback session: id is random for each lease, and generation comes from
     * shared preferences so each new lease gets a higher value.
     */
    private data class Lease(
        val provider: ProviderEntity,
        val fingerprint: String,
        val stream: String,
        val key: String,
        val id: String,
        val generation: Long,
    )

    private val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
    private val device = DeviceIdentityManager.getOrCreateDeviceID(context)
    private var job: Job? = null
    private var lease: Lease? = null
    private var lastNotice: String? = null
    /**
     * Incremented by every stop; each coroutine saves it at launch and compares it again before
     * reporting, so results from an ended session are dropped.
     */
    private var revision = 0
    /**
     * The loop reads this field on every pass, so a later update changes the heartbeat state
     * without restarting the job.
     */
    private var playbackState = "playing"

    fun update(
        provider: ProviderEntity?,
        stream: String?,
        state: String,
        licenseKey: String?,
        failure: String? = null,
    ) {
        // A change of provider id, stream or license key ends the old session first. For example,
        // switching streams on the same provider creates a new lease with a new id.
        if (provider?.id != lease?.provider?.id || stream != lease?.stream || licenseKey != lease?.key) stop()
        if (provider == null || stream == null) {
            stop(); return
        }
        // The heartbeat loop is stopped, and a single usage check runs whose notice is flagged as
        // coming from a failure.
        if (failure != null) {
            stop()
            val current = revision
            job = scope.launch {
                val summary = runCatching { counts(provider) }.getOrNull()
                val active = summary?.first
                val maximum = summary?.second
                val explicit = ConnectionUsageMessage.isLimitError(failure)
                val usage = licenseKey?.takeIf { it.isNotBlank() }?.let {
                    runCatching { query(provider, it, active, maximum, explicit) }.getOrNull()
                }
                // The limit counts as reached from the counts alone when active is at least
                // maximum; for example, active 3 and maximum 3 means reached, while maximum 0 is
                // treated as no known limit.
                val limitReachedFromCounts = explicit || (active != null && maximum != null && maximum > 0 && active >= maximum)
                // If stop or another update ran while the requests were pending, nothing is
                // reported.
                if (current != revision) return@launch
                // The server's message is used when it says the limit is reached; otherwise a
                // counts-only message with no device names is built, or nothing is shown.
                val notice = usage?.takeIf { it.limitReached }?.message(true)
                    ?: if (limitReachedFromCounts) {
                        ConnectionUsageMessage(true, active, maximum, emptyList(), null).message(true)
                    } else {
                        null
                    }
                notice?.let { onNotice(it, true) }
            }
            return
        }
        if (state == "stopped") {
            stop(); return
        }
        if (licenseKey.isNullOrBlank()) {
            stop(); return
        }
        // Buffering alone never starts a session; it is only recorded once a lease already exists.
        if (lease == null && state == "buffering") return
        playbackState = state
        if (lease == null) {
            val leasePreferences = context.getSharedPreferences("aki_playback_sessions", Context.MODE_PRIVATE)
            // Strictly increasing across sessions, even if the clock goes back.
            val generation = leasePreferences.getLong("generation", 0L).let {
                // If the clock has gone back, for example a stored value of 5000 and a clock
                // reading of 4000, the generation becomes 5001.
                maxOf(System.currentTimeMillis(), it + 1L)
            }
            // The commit call writes synchronously, so the generation is saved before the lease
            // uses it.
            leasePreferences.edit().putLong("generation", generation).commit()
            lease = Lease(
                provider = provider,
                fingerprint = provider.let { CloudContentIdentity.provider(it.sourceKind, it.endpoint, it.username ?: it.usernameHint) },
                stream = stream,
                key = licenseKey,
                id = UUID.randomUUID().toString(),
                generation = generation,
            )
        }
        // If a loop is already running, it keeps going and picks up the new playbackState.
        if (job?.isActive == true) return
        val currentLease = lease ?: return
        val current = revision
        job = scope.launch {
            while (isActive && revision == current) {
                // Heartbeat and query failures are ignored, and the loop simply tries again after
                // the delay.
                runCatching { heartbeat(currentLease, playbackState) }
                val summary = runCatching { counts(provider) }.getOrNull()
                val active = summary?.first
                val maximum = summary?.second
                val usage = runCatching { query(provider, currentLease.key, active, maximum, false) }.getOrNull()
                if (revision != current) return@launch
                usage?.let {
                    val notice = it.message()
                    // The same message is not sent twice in a row; stop clears lastNotice so a new
                    // session can repeat it.
                    if (notice != null && notice != lastNotice) {
                        lastNotice = notice
                        onNotice(notice, false)
                    }
                }
                delay(25_000)
            }
        }
    }

    fun stop() {
        revision += 1
        job?.cancel()
        job = null
        lastNotice = null
        val old = lease
        lease = null
        // The final "stopped" heartbeat runs on its own IO scope, so cancelling the caller's scope
        // does not stop it.
        if (old != null) CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { runCatching { heartbeat(old, "stopped") } }
    }

    private fun fingerprint(provider: ProviderEntity): String =
        CloudContentIdentity.provider(provider.sourceKind, provider.endpoint, provider.username ?: provider.usernameHint)

    private suspend fun heartbeat(lease: Lease, state: String) {
        val body = JSONObject()
            .put("provider_id", lease.fingerprint)
            .put("session_id", lease.id)
            .put("generation", lease.generation)
            .put("platform", platform)
            .put("state", state)
        post("sessions", lease.key, body)
    }

    private suspend fun query(provider: ProviderEntity, key: String, active: Int?, maximum: Int?, explicit: Boolean): ConnectionUsageMessage {
        val body = JSONObject()
            .put("provider_id", fingerprint(provider))
            .put("active_connections", if (active == null) JSONObject.NULL else active)
            .put("max_connections", if (maximum == null) JSONObject.NULL else maximum)
            .put("explicit_limit_error", explicit)
        val result = post("usage", key, body)
        val devices = result.optJSONArray("known_devices")
        val limitReached = result.optBoolean("limit_reached")
        return ConnectionUsageMessage(
            limitReached = limitReached,
            active = active,
            maximum = maximum.takeIf { it != null && it > 0 },
            devices = devices?.let { array -> (0 until array.length()).map { array.getJSONObject(it).getString("name") } }.orEmpty(),
            unknown = if (result.isNull("unidentified_connections")) null else result.optInt("unidentified_connections"),
            currentDeviceActive = result.optBoolean("current_device_active"),
        )
    }

    /**
     * Runs the blocking OkHttp call on the IO dispatcher and throws IOException for any non-2xx
     * status; callers handle it with runCatching.
     */
    private suspend fun post(route: String, key: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${com.norronix.app.BuildConfig.AKI_API_BASE_URL.trimEnd('/')}/v1/$route")
            .header("X-License-Key", key)
            .header("X-Device-ID", device)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            JSONObject(response.body.string())
        }
    }
}
