/*
 * Checks how WatchlistStore.accept merges a sync reply whose two server records both carry the
 * provider item of one local entry. The store is built by forTesting on a file in a new temporary
 * directory, so the process-wide store's data stays out. After the reply the store is refreshed
 * and must hold exactly the local entry's id plus server-b.
 */
package com.norronix.app.watchlist

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store's merge of a sync reply, as WatchlistCloudSync hands it over. */
@RunWith(RobolectricTestRunner::class)
class WatchlistStoreTest {
    @Test
    fun twoServerRecordsMatchingOneLocalEntryKeepDistinctIds() = runBlocking {
        val store = WatchlistStore.forTesting(Files.createTempDirectory("watchlist").resolve("watchlist-v1.json").toFile())
        store.switchAccount("account-1")
        val local = WatchlistEntry.create("Glacier", "movie", 2019, providerItemIDs = listOf("p1-movie-1003"), addedAt = 1_000)
        store.add(local)
        // The same title added on two devices: both records name the local entry's provider item.
        fun record(id: String) = JSONObject().put("deleted", false).put("entry", WatchlistStore.encode(local.copy(id = id, identityAliases = listOf(id), addedAt = 2_000)))
        // Every operationID that pending lists for account-1 is acknowledged, so the local add
        // counts as delivered.
        val reply = JSONObject().put("acknowledged", JSONArray(store.pending("account-1").let { ops -> (0 until ops.length()).map { ops.getJSONObject(it).getString("operationID") } }))
            .put("records", JSONArray(listOf(record("server-a"), record("server-b"))))
        store.accept(reply, "account-1")

        store.refresh()
        assertEquals(listOf(local.id, "server-b").sorted(), store.entries.value.map { it.id }.sorted())
    }
}
