/*
 * Checks AkiDatabase's DAO directly, against an in-memory Room database built for each test
 * instance and closed after each test, so no rows carry over between tests. One test follows
 * catalogue rows through provider scoping: insert, lookup, the referenced-channel query and the
 * per-provider delete. The other covers history order and renaming, movie favourite scoping and
 * the single settings row. Main-thread queries are allowed because runBlocking runs the suspend
 * DAO calls on the test thread.
 */
package com.norronix.app.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.data.entities.CachedChannelEntity
import com.norronix.app.data.entities.CachedMovieEntity
import com.norronix.app.data.entities.CachedSeriesEntity
import com.norronix.app.data.entities.ChannelGroupEntity
import com.norronix.app.data.entities.FavoriteEntity
import com.norronix.app.data.entities.MovieFavoriteEntity
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.data.entities.SettingsEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AkiDatabaseTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AkiDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.akiDao()

    @After
    fun close() = db.close()

    @Test
    fun catalogRowsRoundTripPerProvider() = runBlocking {
        dao.insertProvider(ProviderEntity("p1", "Home", "xtream", "http://127.0.0.1:1", "u", "p", createdAt = 1))
        // Sets the refresh time after insertion, which is then read back.
        dao.updateProviderRefreshTime("p1", 99)
        assertEquals(99L, dao.getProviderById("p1")?.lastRefreshedAt)
        // Two channels for p1, one of them grouped, and one for p2, so the per-provider queries
        // below have a row to leave out.
        dao.insertChannels(listOf(
            CachedChannelEntity("p1-ch-1", "p1", "One", "p1-live-cat-1", "http://s/1.ts", tvgID = "one.tv"),
            CachedChannelEntity("p1-ch-2", "p1", "Two", null, "http://s/2.ts"),
            CachedChannelEntity("p2-ch-3", "p2", "Three", null, "http://s/3.ts")))
        dao.insertGroups(listOf(ChannelGroupEntity("p1-live-cat-1", "p1", "News")))
        dao.insertMovies(listOf(CachedMovieEntity("p1-movie-7", "p1", "7", "Film", streamURL = "http://s/7.mp4", year = "2020")))
        dao.insertSeries(listOf(CachedSeriesEntity("p1-series-9", "p1", "9", "Show")))
        assertEquals("Film", dao.getCachedMovieByID("p1-movie-7")?.name)
        assertEquals("Show", dao.getCachedSeriesByID("p1-series-9")?.name)
        assertEquals(1, dao.getAllCachedGroups().first().size)

        // Favourites and history keep a channel referenced; other providers' rows never match.
        dao.insertFavorite(FavoriteEntity("p1-ch-1", 1))
        dao.insertHistory(PlaybackHistoryEntity("p1-ch-2", "Two", "http://s/2.ts", lastPlayedAt = 5, positionSeconds = 0.0))
        dao.insertHistory(PlaybackHistoryEntity("p2-ch-3", "Three", "http://s/3.ts", lastPlayedAt = 6, positionSeconds = 0.0))
        // p1-ch-1 counts through its favourite and p1-ch-2 through history. p2-ch-3 is in history
        // too but belongs to p2, so it is left out.
        assertEquals(setOf("p1-ch-1", "p1-ch-2"), dao.getReferencedChannels("p1").map { it.id }.toSet())

        dao.deleteChannelsByProvider("p1")
        // Only p1's channels are deleted, and p2-ch-3 remains.
        assertEquals(listOf("p2-ch-3"), dao.getAllCachedChannels().first().map { it.id })
    }

    @Test
    fun historyFavouritesAndSettings() = runBlocking {
        dao.insertHistory(PlaybackHistoryEntity("a", "A", "u", lastPlayedAt = 1, positionSeconds = 10.0))
        dao.insertHistory(PlaybackHistoryEntity("b", "B", "u", lastPlayedAt = 2, positionSeconds = 20.0, contentType = "movie"))
        // Newest lastPlayedAt first, so b (2) comes before a (1); 10 is the row limit.
        assertEquals(listOf("b", "a"), dao.getHistory(10).first().map { it.channelID })
        // The row's key moves from a to p1-ch-a, and its position of 10.0 moves with it.
        dao.renamePlaybackReference("a", "p1-ch-a")
        assertEquals(10.0, dao.getHistoryForContent("p1-ch-a")!!.positionSeconds, 0.0)
        dao.deleteHistory("b")
        assertNull(dao.getHistoryForContent("b"))

        dao.insertMovieFavorite(MovieFavoriteEntity("123", 1))
        dao.insertMovieFavorite(MovieFavoriteEntity("p1:5", 1))
        // The unscoped 123 becomes p1:123, while p1:5 already has the prefix and keeps its value.
        dao.scopeLegacyMovieFavorites("p1", "p1-")
        assertEquals(setOf("p1:123", "p1:5"), dao.getFavoriteMovieIDs().first().toSet())

        // With no settings row yet, the flow's first value is null.
        assertNull(dao.getSettings().first())
        dao.insertSettings(SettingsEntity(epgAutoUpdateIntervalDays = 3))
        assertEquals(3, dao.getSettings().first()?.epgAutoUpdateIntervalDays)
    }
}
