/*
 * Keeps the watchlist in one JSON file written through AtomicFile, together with a queue of
 * pending sync operations and the account that owns the list, and publishes the entries, newest
 * first, through a StateFlow. Each operation runs on the IO dispatcher under one Mutex and first
 * calls read(), which reloads the shared root object from disk, so root is only current inside
 * that lock. Local edits go through mutate(), which diffs the old and new lists into remove,
 * upsert and language operations. A sync layer collects these with pending(), and accept() applies
 * the server reply while keeping whatever stays unacknowledged. switchAccount() swaps whole
 * documents between per-account files.
 */
package com.norronix.app.watchlist

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Account-backed watchlist mirror. Multiple set/remove changes can happen before the next
 * sync; every intent is queued independently so acknowledgements are explicit and safe to replay.
 */
class WatchlistStore private constructor(private val file: File) {
    /**
     * Serializes every read-modify-write of the file and of root.
     */
    private val mutex = Mutex()
    private val state = MutableStateFlow<List<WatchlistEntry>>(emptyList())
    val entries: StateFlow<List<WatchlistEntry>> = state.asStateFlow()
    /**
     * Holds the last parsed document with version, entries, pendingOperations and cloudAccount;
     * write() puts entries back into it, so the queue and the account are saved with every write.
     */
    private var root: JSONObject = JSONObject()
    /** Invoked after each local change has been saved. */
    internal var onChange: (() -> Unit)? = null

    /**
     * Only reloads from disk; nothing is queued and onChange does not fire.
     */
    suspend fun refresh(): Unit = withContext(Dispatchers.IO) { mutex.withLock { state.value = read() } }

    /**
     * Adds without any account check and returns the same created-or-merged flag.
     */
    suspend fun add(entry: WatchlistEntry): Boolean = addWithOutcome(entry)

    /** Returns whether this call created a new item rather than enriching an existing duplicate. */
    suspend fun addWithOutcome(
        entry: WatchlistEntry,
        expectedAccount: String? = null,
        enforceAccount: Boolean = false,
    ): Boolean {
        // Set inside the lambda, which mutate() runs under the lock before it returns, so it holds
        // its final value by the return.
        var added = false
        mutate { current ->
            if (enforceAccount) {
                // A stored JSON null comes back from optString as the text "null", so both that
                // text and an empty string count as no account.
                val storedAccount = root.optString("cloudAccount").takeIf { it.isNotEmpty() && it != "null" }
                // This check and the title check throw IllegalArgumentException before anything is
                // written, leaving the file, the queue and the state unchanged.
                require(storedAccount == expectedAccount) {
                    "Your watchlist account changed. Search again."
                }
            }
            require(entry.title.isNotBlank() && WatchlistEntry.normalizedTitle(entry.title).isNotEmpty())
            val matches = current.filter { it.matches(entry) }
            // The oldest match keeps its id and the other matches are folded into it.
            val existing = matches.minByOrNull { it.addedAt }
            added = existing == null
            if (existing == null) return@mutate current + entry
            // Example: existing X with no year and duplicate Y both match entry E, which has a
            // year. The result keeps X's id, takes E's year and lists the ids of X, Y and E among
            // its aliases, so mutate() queues a remove for Y and an upsert for X.
            val merged = existing.copy(
                year = existing.year ?: entry.year,
                posterURL = existing.posterURL ?: entry.posterURL,
                providerItemIDs = (matches.flatMap { it.providerItemIDs } + entry.providerItemIDs)
                    .distinct().sorted(),
                identityAliases = (matches.flatMap { it.identityAliases + it.id } + entry.identityAliases + entry.id)
                    .distinct().sorted(),
                canonicalWorkID = entry.canonicalWorkID ?: existing.canonicalWorkID,
            )
            // Drops every match by id, including the survivor, and appends the merged copy;
            // mutate() re-sorts afterward.
            current.filterNot { candidate -> matches.any { it.id == candidate.id } } + merged
        }
        return added
    }
    /**
     * An unknown id leaves the list unchanged, so nothing is queued, but the file is still written
     * and onChange still fires.
     */
    suspend fun remove(id: String) = mutate(change = { current ->
        current.filterNot { it.id == id }
    })
    /**
     * Passing the id makes mutate() queue a language operation for that entry even when the value
     * is unchanged; an unknown id queues nothing.
     */
    suspend fun setLanguage(id: String, language: String) = mutate(languageID = id) { current ->
        current.map { if (it.id == id) it.copy(preferredLanguage = language) else it }
    }

    private suspend fun mutate(languageID: String? = null, change: ((List<WatchlistEntry>) -> List<WatchlistEntry>)) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val previous = read()
            // Sorted newest first so the file and the StateFlow share one order.
            val updated = change(previous).sortedByDescending { it.addedAt }
            val pending = root.optJSONArray("pendingOperations") ?: JSONArray()
            // Revisions start at the current time but stay above every queued updatedAt and rise
            // by one per operation. With 5000 queued and a clock reading 4000, the next operations
            // get 5001, 5002 and so on.
            var revision = maxOf(System.currentTimeMillis(), (0 until pending.length()).maxOfOrNull { pending.getJSONObject(it).getLong("updatedAt") + 1L } ?: 0L)
            fun operation(action: String, entry: WatchlistEntry) {
                // Each operation gets a fresh id, which accept() checks against the server's
                // acknowledged list; posters are stripped from queued entries.
                pending.put(JSONObject().put("operationID", UUID.randomUUID().toString()).put("action", action).put("updatedAt", revision++).put("entry", encode(entry.copy(posterURL = null))))
            }
            // Entries whose id disappeared, including duplicates folded by a merge, are queued as
            // removals first.
            previous.filterNot { old -> updated.any { it.id == old.id } }.forEach { operation("remove", it) }
            updated.forEach { item ->
                val oldByID = previous.find { it.id == item.id }
                // A complete change can add a new equivalent variant, alter identity aliases,
                // or enrich metadata for an existing ID. Sync these repairs as upserts; a newer
                // language-only change is still represented by the separate language operation.
                val stateChanged = oldByID?.copy(preferredLanguage = item.preferredLanguage) != item
                if (oldByID == null || stateChanged) operation("upsert", item)
                // A language operation is only queued for ids that already existed, when the
                // language differs or setLanguage named this id.
                val languageChanged = oldByID?.preferredLanguage != item.preferredLanguage || item.id == languageID
                if (oldByID != null && languageChanged) operation("language", item)
            }
            // Needed when root had no queue yet and the array was freshly created.
            root.put("pendingOperations", pending)
            write(updated)
            state.value = updated
        }
        // Runs after the lock is released, and only when the change and the write succeeded.
        onChange?.invoke()
    }

    private fun read(): List<WatchlistEntry> {
        // The .bak check matters because AtomicFile restores its backup on read. With neither file
        // present, root resets so no earlier account or queue lingers.
        if (!file.exists() && !File(file.path + ".bak").exists()) { root = JSONObject(); return emptyList() }
        val text = AtomicFile(file).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
        root = JSONObject(text)
        // A missing or different version throws, so callers that read first stop before writing.
        require(root.getInt("version") == 1) { "This watchlist requires a newer NorroNix version." }
        val array = root.getJSONArray("entries")
        val result = (0 until array.length()).map { decode(array.getJSONObject(it)) }
        // Rejects blank titles or ids, kinds other than movie and series, and duplicate ids.
        require(result.all { it.title.isNotBlank() && it.id.isNotBlank() && it.kind in listOf("movie", "series") } && result.map { it.id }.distinct().size == result.size) { "Invalid watchlist data." }
        return result.sortedByDescending { it.addedAt }
    }

    private fun write(entries: List<WatchlistEntry>) {
        val directory = file.parentFile!!; if (!directory.exists() && !directory.mkdirs()) throw IOException("Unable to create watchlist storage.")
        val array = JSONArray(entries.map { encode(it) })
        // The whole root is written, so pendingOperations and cloudAccount are saved alongside the
        // entries.
        val bytes = root.put("version", 1).put("entries", array).toString().toByteArray(Charsets.UTF_8)
        // On any failure, failWrite discards the partial write, the previous file stays and the
        // error propagates.
        val atomic = AtomicFile(file); val stream = atomic.startWrite(); try { stream.write(bytes); atomic.finishWrite(stream) } catch (error: Exception) { atomic.failWrite(stream); throw error }
    }

    /** Keeps every guest/account's bulk watchlist isolated before applying cloud changes. */
    internal suspend fun switchAccount(account: String?) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = read()
            val previous = root.optString("cloudAccount").takeIf { it.isNotEmpty() && it != "null" }
            // The same account, including null to null, leaves everything untouched.
            if (previous == account) return@withLock
            val stores = File(file.parentFile, "watchlist-accounts").apply { mkdirs() }
            // Guest data is stored under the name local.
            val target = File(stores, "${account ?: "local"}.json")
            val targetExists = target.exists() || File(target.path + ".bak").exists()
            // Only a guest list moving to an account with no saved store is carried over; every
            // other switch saves the current document and loads the target's.
            if (previous == null && account != null && !targetExists) {
                // First-ever account login: queue every anonymous item while retaining the data.
                val pending = root.optJSONArray("pendingOperations") ?: JSONArray()
                current.forEach { item ->
                    val queued = (0 until pending.length()).any {
                        // An item is skipped when a queued operation's entry already matches it,
                        // so it is not queued twice.
                        decode(pending.getJSONObject(it).getJSONObject("entry")).matches(item)
                    }
                    if (!queued) pending.put(
                        JSONObject().put("operationID", UUID.randomUUID().toString())
                            .put("action", "upsert").put("updatedAt", item.addedAt)
                            .put("entry", encode(item.copy(posterURL = null))),
                    )
                }
                root.put("pendingOperations", pending); root.put("entries", JSONArray(current.map(::encode)))
            } else {
                // Saves the whole current document, with its queue and account, to the previous
                // owner's store before leaving it.
                AtomicFile(File(stores, "${previous ?: "local"}.json")).let { atomic ->
                    val stream = atomic.startWrite()
                    try { stream.write(root.toString().toByteArray(Charsets.UTF_8)); atomic.finishWrite(stream) }
                    catch (error: Exception) { atomic.failWrite(stream); throw error }
                }
                // An account seen before gets its saved document back; a new one starts empty, and
                // write() adds the version.
                root = if (targetExists) JSONObject(AtomicFile(target).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() })
                else JSONObject().put("entries", JSONArray())
            }
            root.put("cloudAccount", account ?: JSONObject.NULL)
            val array = root.getJSONArray("entries")
            val active = (0 until array.length()).map { decode(array.getJSONObject(it)) }
            // The target's entries go to the main file and the state in stored order, without
            // re-sorting.
            write(active); state.value = active
        }
    }

    internal suspend fun accountScope(): String? = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Reads first so the answer reflects the file rather than an older root.
            read(); root.optString("cloudAccount").takeIf { it.isNotEmpty() && it != "null" }
        }
    }

    internal suspend fun pending(account: String): JSONArray = withContext(Dispatchers.IO) { mutex.withLock {
            // Returns an empty batch when the file holds another account or the guest list.
            read(); if (root.optString("cloudAccount") != account) return@withLock JSONArray()
            val all = root.optJSONArray("pendingOperations") ?: JSONArray()
            // Hands out at most the first 1000 queued operations in queue order; the rest wait for
            // later calls.
            JSONArray((0 until minOf(1000, all.length())).map { all.getJSONObject(it) })
    } }

    internal suspend fun accept(reply: JSONObject, account: String) = withContext(Dispatchers.IO) { mutex.withLock {
            val existingEntries = read()
            // A reply for an account other than the stored one is dropped without being applied.
            if (root.optString("cloudAccount") != account) return@withLock
            val acknowledged = reply.getJSONArray("acknowledged").let { array -> (0 until array.length()).map { array.getString(it) }.toSet() }
            val sent = root.optJSONArray("pendingOperations") ?: JSONArray()
            // Acknowledged operations leave the queue. For example, with A, B and C queued and A
            // and C acknowledged, only B stays and is replayed below.
            val pending = (0 until sent.length()).map { sent.getJSONObject(it) }.filter { it.getString("operationID") !in acknowledged }
            val records = reply.getJSONArray("records").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
            // Server records replace the local list. A local match keeps its id and poster, takes
            // the earlier addedAt, and merges provider ids and aliases. Each local entry lends its
            // id to one record only, so two records matching it keep distinct ids.
            val claimed = mutableSetOf<String>()
            // Deleted records are dropped, and the rest form the new list in server order.
            val entries = records.filter { !it.getBoolean("deleted") }.map { item ->
                var entry = decode(item.getJSONObject("entry"))
                val localMatch = existingEntries.firstOrNull { it.matches(entry) && it.id !in claimed }?.also { claimed += it.id }
                if (localMatch != null) entry = entry.copy(id = localMatch.id, posterURL = localMatch.posterURL, addedAt = minOf(localMatch.addedAt, entry.addedAt), providerItemIDs = (localMatch.providerItemIDs + entry.providerItemIDs).distinct(), identityAliases = (localMatch.identityAliases + entry.identityAliases + localMatch.id + entry.id).distinct())
                entry
            }.toMutableList()
            // Unacknowledged local operations are replayed over the server list in queue order so
            // they survive until the server confirms them.
            pending.forEach { item ->
                val pendingEntry = decode(item.getJSONObject("entry"))
                val index = entries.indexOfFirst { it.matches(pendingEntry) }
                // An upsert adds only when nothing matches and prefers the local copy, which keeps
                // its poster; a remove drops every match; a language change updates the first
                // match only.
                when (item.getString("action")) {
                    "upsert" -> if (index < 0) entries.add(existingEntries.firstOrNull { it.matches(pendingEntry) } ?: pendingEntry)
                    "remove" -> entries.removeAll { it.matches(pendingEntry) }
                    "language" -> if (index >= 0) entries[index] = entries[index].copy(preferredLanguage = pendingEntry.preferredLanguage)
                }
            }
            root.put("pendingOperations", JSONArray(pending))
            // The file gets the list unsorted while the state is sorted; read() sorts again on
            // load.
            write(entries); state.value = entries.sortedByDescending { it.addedAt }
    } }

    companion object {
        @Volatile private var instance: WatchlistStore? = null
        /**
         * Double-checked singleton built from the application context, so every caller of get()
         * shares one instance and one mutex.
         */
        fun get(context: Context): WatchlistStore = instance ?: synchronized(this) { instance ?: WatchlistStore(File(context.applicationContext.filesDir, "NorroNix/watchlist-v1.json")).also { instance = it } }
        /**
         * Bypasses the singleton, so this instance does not share the singleton's mutex.
         */
        internal fun forTesting(file: File): WatchlistStore = WatchlistStore(file)
        /**
         * Absent optional values are written as JSON null, which decode() reads back as absent.
         */
        internal fun encode(e: WatchlistEntry) = JSONObject().put("id", e.id).put("title", e.title).put("kind", e.kind).put("year", e.year ?: JSONObject.NULL).put("posterURL", e.posterURL ?: JSONObject.NULL).put("preferredLanguage", e.preferredLanguage ?: JSONObject.NULL).put("providerItemIDs", JSONArray(e.providerItemIDs)).put("addedAt", e.addedAt).put("identityAliases", JSONArray(e.identityAliases)).put("canonicalWorkID", e.canonicalWorkID ?: JSONObject.NULL)
        internal fun decode(row: JSONObject): WatchlistEntry {
            // Empty text and the text "null" both become null, matching how optString reports a
            // JSON null.
            fun text(key: String) = row.optString(key).takeIf { it.isNotEmpty() && it != "null" }
            fun list(key: String) = row.optJSONArray(key)?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
            // id, title, kind and addedAt are required, and a missing one throws JSONException;
            // missing arrays become empty lists.
            return WatchlistEntry(row.getString("id"), row.getString("title"), row.getString("kind"), if (row.isNull("year")) null else row.getInt("year"), text("posterURL"), text("preferredLanguage"), list("providerItemIDs"), row.getLong("addedAt"), list("identityAliases"), text("canonicalWorkID"))
        }
    }
}
