package com.norronix.app.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.models.ProviderSource
import com.norronix.app.networking.XtreamCatalogService
import com.norronix.app.security.ProviderCredentialStore
import com.norronix.stubs.IptvProviderStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data jobs through DataRepository, as the view model calls it, against the IPTV stand-in. */
@RunWith(RobolectricTestRunner::class)
class DataRepositoryTest {
    private val server = IptvProviderStandIn().start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, AkiDatabase::class.java).allowMainThreadQueries().build()
    private val repository = DataRepository(db.akiDao(), ProviderCredentialStore(context), context)

    @After
    fun tearDown() {
        server.close()
        db.close()
    }

    private suspend fun xtream(password: String = server.password) =
        repository.saveProvider("Xtream", "xtream", server.xtreamUrl, server.username, password)

    @Test
    fun verifiesEachSourceKindAndRefusesWrongCredentials() = runBlocking {
        assertTrue(repository.verifyProvider("xtream", server.xtreamUrl, server.username, server.password))
        assertFalse(repository.verifyProvider("xtream", server.xtreamUrl, server.username, "wrong"))
        assertTrue(repository.verifyProvider("m3u", server.m3uUrl, null, null))
        // The M3U URL carries the password itself, so swapping it inside the URL gives a refused
        // login.
        assertFalse(repository.verifyProvider("m3u", server.m3uUrl.replace(server.password, "wrong"), null, null))
        assertTrue(repository.verifyProvider("xmltv", server.xmltvUrl, null, null))
        assertTrue(repository.verifyProvider("stalker", server.stalkerPortalUrl, server.mac, null))
        assertFalse(repository.verifyProvider("stalker", server.stalkerPortalUrl, "00:1A:79:00:00:01", null))
    }

    @Test
    fun xtreamCatalogueReachesRoomAndTheStartupCache() = runBlocking {
        val provider = xtream()
        // !! asserts that the refresh succeeded; a failed refresh returns null, as the
        // wrong-password test shows.
        val snapshot = repository.refreshProvider(provider)!!
        assertEquals(listOf(5, 4, 3), listOf(snapshot.channels.size, snapshot.movies.size, snapshot.series.size))
        // Room holds the same channel and movie counts as the snapshot.
        assertEquals(listOf(5, 4), listOf(db.akiDao().getAllCachedChannels().first().size, db.akiDao().getAllCachedMovies().first().size))
        assertTrue(repository.hasCompleteCatalog(provider.id))

        val sources = repository.getProviders().first()
        // Builds the library from every saved source and writes the startup cache file checked
        // below.
        val library = repository.loadPreparedLibrary(sources)
        assertEquals("Norro News", library.channels.first { it.id == "${provider.id}-ch-101" }.name)
        // Movies come back in this catalogue order, not alphabetically.
        assertEquals(listOf("Silent Harbour", "Northern Lights", "Glacier", "The Long Road"), library.movies.map { it.name })
        assertTrue(File(context.noBackupFilesDir, "prepared-tv-library-v1.bin").length() > 0)
        // A new repository (the next start) reads the same library back from the startup cache.
        assertEquals(library, DataRepository(db.akiDao(), ProviderCredentialStore(context), context).loadPreparedLibrary(sources, false))
    }

    @Test
    fun xtreamGuideSeriesSubtitlesAndConnections() = runBlocking {
        val provider = xtream()
        // Stream 101's short guide has four entries, and the first one has already begun.
        val guide = repository.getShortEPG(provider, "101")
        assertEquals(4, guide.size)
        assertTrue(guide[0].startDateEpoch <= System.currentTimeMillis() / 1000)
        assertTrue(guide.all { it.title in setOf("Morning Report", "World Desk", "Debate Hour") })

        val seasons = repository.fetchSeriesDetails(provider, "501")
        assertEquals(listOf(listOf("Pilot", "Low Tide"), listOf("New Captain")), seasons.map { s -> s.episodes.map { it.title } })
        // The second season's first episode is played from the base URL followed by path segments
        // and the episode's id and extension.
        assertEquals(server.baseUrl + "/series/norro/fjord-42/7003.mkv", seasons[1].episodes[0].streamURL)

        // The snapshot is refreshed again to get the movie entity that the subtitle call takes.
        val movie = repository.refreshProvider(provider)!!.movies.first { it.providerMovieID == "1001" }
        assertEquals(listOf("en", "no"), repository.fetchMovieExternalSubtitles(movie).map { it.language })

        // One of two connections is in use, so the status reports Active with 1 of 2.
        server.activeConnections = 1
        val status = repository.checkProviderConnectionStatus(provider)
        assertEquals(listOf<Any?>(true, "Active", 1, 2), listOf(status.isReachable, status.message, status.activeConnections, status.maxConnections))
    }

    @Test
    fun xtreamCredentialsWithReservedCharactersReachThePanelEncoded() = runBlocking {
        val catalogue = File.createTempFile("catalogue", ".json")
        // The catalogue's "fjord-42" becomes "fj&rd #4 2", with an ampersand, a hash and spaces,
        // and each call below must still reach the panel.
        catalogue.writeText(IptvProviderStandIn.defaultCatalogueFile().readText().replace("\"fjord-42\"", "\"fj&rd #4 2\""))
        IptvProviderStandIn(catalogueFile = catalogue).start().use { panel ->
            assertTrue(repository.verifyProvider("xtream", panel.xtreamUrl, panel.username, panel.password))
            val provider = repository.saveProvider("Xtream", "xtream", panel.xtreamUrl, panel.username, panel.password)
            val snapshot = repository.refreshProvider(provider)!!
            assertEquals(5, snapshot.channels.size)
            assertEquals(4, repository.getShortEPG(provider, "101").size)
            assertTrue(repository.refreshEPG(provider) > 0)
            assertTrue(repository.checkProviderConnectionStatus(provider).isReachable)
            assertEquals(2, repository.fetchMovieExternalSubtitles(snapshot.movies.first { it.providerMovieID == "1001" }).size)
            val episode = repository.fetchSeriesDetails(provider, "501").first().episodes.first()
            // The catalogue is also fetched through XtreamCatalogService directly, so its live
            // URLs are checked alongside the repository's.
            val live = XtreamCatalogService().fetchCatalog(ProviderSource.Xtream(panel.xtreamUrl, panel.username, panel.password))
            // The panel plays each stream URL the app built: the credentials are path segments there.
            for (url in listOf(episode.streamURL, snapshot.channels.first().streamURL, live.channels.first().streamURL)) {
                // The URL is the assertion message, so a failure shows which link the panel
                // refused.
                assertEquals(url, 200, (java.net.URL(url).openConnection() as java.net.HttpURLConnection).responseCode)
            }
        }
    }

    @Test
    fun wrongXtreamPasswordIsRefusedByRefreshAndStatus() = runBlocking {
        val provider = xtream(password = "wrong")
        // A refused login gives null from refresh, leaves no complete catalogue and reports Login
        // refused.
        assertNull(repository.refreshProvider(provider))
        assertFalse(repository.hasCompleteCatalog(provider.id))
        val status = repository.checkProviderConnectionStatus(provider)
        assertEquals(false to "Login refused", status.isReachable to status.message)
    }

    @Test
    fun m3uCatalogueAndItsSeriesSeasons() = runBlocking {
        val provider = repository.saveProvider("Playlist", "m3u", server.m3uUrl)
        val snapshot = repository.refreshProvider(provider)!!
        assertEquals(listOf(5, 4, 2), listOf(snapshot.channels.size, snapshot.movies.size, snapshot.series.size))
        assertEquals(5, db.akiDao().getAllCachedChannels().first().size)
        assertTrue(db.akiDao().getAllCachedGroups().first().any { it.name == "Documentary" })

        val show = snapshot.series.first { it.name == "Harbour Watch" }
        val seasons = repository.fetchSeriesDetails(provider, show.providerSeriesID)
        // Harbour Watch has two episodes in season 1 and one in season 2.
        assertEquals(listOf(1 to 2, 2 to 1), seasons.map { it.seasonNumber to it.episodes.size })
    }

    @Test
    fun stalkerCatalogueGuideAndPlayableLinks() = runBlocking {
        val provider = repository.saveProvider("Portal", "stalker", server.stalkerPortalUrl, server.mac)
        val snapshot = repository.refreshProvider(provider)!!
        assertEquals(listOf(5, 4, 3), listOf(db.akiDao().getAllCachedChannels().first().size, db.akiDao().getAllCachedMovies().first().size, db.akiDao().getAllCachedSeries().first().size))
        assertEquals("vod_cat_11", snapshot.movies.first { it.name == "Silent Harbour" }.categoryID)

        assertTrue(repository.getShortEPG(provider, "201").isNotEmpty())
        val channel = snapshot.channels.first { it.id == "${provider.id}-ch-101" }
        assertEquals(server.liveUrl("101"), repository.resolvePlaybackURL(channel.streamURL))
        val episode = repository.fetchSeriesDetails(provider, "502").single().episodes.last()
        assertEquals(server.baseUrl + "/series/norro/fjord-42/7103.mp4", repository.resolvePlaybackURL(episode.streamURL))

        server.activeConnections = 2
        assertTrue(runCatching { repository.resolvePlaybackURL(channel.streamURL) }.isFailure)
    }

    @Test
    fun xmltvGuideReachesTheChannelsByTvgId() = runBlocking {
        val provider = xtream()
        repository.refreshProvider(provider)
        val guide = repository.saveProvider("Guide", "xmltv", server.xmltvUrl)
        // An XMLTV source has no catalogue, so refresh returns null, but the lines below still
        // find its programmes.
        assertNull(repository.refreshProvider(guide))

        val programmes = repository.getRecentEPGForAllChannels(guide.id)
        // Programmes are keyed by the Xtream source's channel ids, and all five channels are
        // matched.
        assertEquals(listOf("101", "102", "201", "202", "301").map { "${provider.id}-ch-$it" }.toSet(), programmes.keys)
        assertTrue(programmes.getValue("${provider.id}-ch-301").all { it.title == "Puffin Tales" || it.title == "Science Club" })
        // Football matches only programmes on channel 201.
        assertTrue(repository.searchPrograms("Football").let { found -> found.isNotEmpty() && found.all { it.channelID == "${provider.id}-ch-201" } })
    }
}
