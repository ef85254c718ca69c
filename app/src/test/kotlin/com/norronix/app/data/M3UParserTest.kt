/*
 * Checks that M3U playlist text becomes entries and a catalogue. The first test runs one playlist
 * through M3UParser.parse and reads back, by position, each entry's name, tvg id, group, media
 * type and series numbering. The second runs a playlist through M3UCatalogService.parseCatalog
 * with provider id "p1" and checks that two series titled in Cyrillic stay separate series, listed
 * by name.
 */
package com.norronix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class M3UParserTest {
    @Test
    fun readsLiveMovieAndEpisodeEntries() {
        // trimIndent strips the shared leading spaces so that every line starts with its # tag or
        // its URL, as in a real playlist.
        val entries = M3UParser().parse("""
            #EXTM3U
            #EXTINF:-1 tvg-id="news.tv" tvg-name="News" tvg-logo="http://l/n.png" group-title="News, Daily",News HD
            http://h/live/1.ts
            #EXTINF:-1 media-type="movie" group-title="Films",The Film
            http://h/movie/2.mp4
            #EXTINF:-1 series-title="The Show" season-number="2" episode_number="5" group-title="Shows",The Show S02E05
            http://h/series/3.mkv
            #EXTGRP:Radio
            http://h/radio/4
        """.trimIndent())

        assertEquals(4, entries.size)
        val live = entries[0]
        assertEquals("News HD", live.name)
        assertEquals("news.tv", live.tvgID)
        // The comma inside the quoted group-title does not cut the group short, and the display
        // name after the attributes is still "News HD".
        assertEquals("News, Daily", live.groupTitle)
        assertEquals("movie", entries[1].mediaType)
        val episode = entries[2]
        assertEquals("The Show", episode.seriesTitle)
        // The season comes from season-number, with a hyphen, and the episode from episode_number,
        // with an underscore; both arrive as Ints.
        assertEquals(2, episode.seasonNumber)
        assertEquals(5, episode.episodeNumber)
        // A bare #EXTGRP gives the next URL its group and the name "Unknown".
        assertEquals("Radio", entries[3].groupTitle)
        assertEquals("Unknown", entries[3].name)
        assertNull(entries[3].tvgID)
    }

    @Test
    fun seriesTitledInAnotherScriptStayApart() {
        val snapshot = M3UCatalogService().parseCatalog("""
            #EXTM3U
            #EXTINF:-1 media-type="series" series-title="Сваты",Сваты S01E01
            http://h/series/1.mkv
            #EXTINF:-1 media-type="series" series-title="Кухня",Кухня S01E01
            http://h/series/2.mkv
        """.trimIndent(), "p1")
        // Кухня is listed before Сваты, the reverse of their order in the playlist, so the series
        // are sorted by name and not kept in playlist order.
        assertEquals(listOf("Кухня", "Сваты"), snapshot.series.map { it.name })
    }
}
