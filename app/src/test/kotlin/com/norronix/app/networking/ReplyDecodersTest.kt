/*
 * Checks how replies from Xtream, Stalker and XMLTV sources are decoded, and that malformed
 * replies give nothing. Some tests feed raw bytes or JSON text straight into
 * XtreamResponseDecoder, XtreamCatalogService and StalkerEPGDecoder. Others build an OkHttpClient
 * whose interceptor answers every request from a lambda keyed on the URL's action query parameter,
 * so StalkerPortalService and XMLTVEPGService run their whole request path with no network.
 * Robolectric supplies the Android context that ProviderCredentialStore needs.
 */
package com.norronix.app.networking

import androidx.test.core.app.ApplicationProvider
import com.norronix.app.data.XtreamCatalogService
import com.norronix.app.models.Channel
import com.norronix.app.models.StalkerDeviceCredentials
import com.norronix.app.security.ProviderCredentialStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplyDecodersTest {
    private val xtream = XtreamCatalogService()

    @Test
    fun xtreamReplies() {
        // The JSON object sits between unrelated text, and auth, status and exp_date all arrive as
        // strings; the decoder still finds the object, reads auth "1" as authorised, lowercases
        // "Active" and turns the expiry into a Long.
        val auth = XtreamResponseDecoder.decodeAuthStatus(
            """garbage {"user_info":{"auth":"1","status":"Active","exp_date":"1893456000"}} tail""".toByteArray())
        assertTrue(auth.isAuthorized)
        assertEquals("active", auth.status)
        assertEquals(1893456000L, auth.expiryDateEpoch)
        // auth given as the number 0 rather than as a string is read as not authorised.
        assertFalse(XtreamResponseDecoder.decodeAuthStatus("""{"user_info":{"auth":0}}""".toByteArray()).isAuthorized)

        // "News" has the length and alphabet of Base64, but its bytes are no UTF-8 text: it stays as it is.
        val groups = xtream.parseCategories("""[{"category_id":"5","category_name":"Top News"},{"category_id":"6","category_name":"News"},{"category_name":"no id"}]""", "p1", "movie")
        // The entry without a category_id is dropped, and each id is built as
        // provider-type-cat-id, so p1, movie and 5 give p1-movie-cat-5.
        assertEquals(listOf("p1-movie-cat-5" to "Top News", "p1-movie-cat-6" to "News"), groups.map { it.id to it.name })

        // Channels are read from an InputStream rather than a String, so the JSON goes in as
        // bytes; host, user, password and provider id follow.
        val channels = xtream.parseChannelsStream(
            """[{"stream_id":42,"name":"One","category_id":"5","epg_channel_id":"one.tv","stream_icon":"http://i"}]""".byteInputStream(),
            "http://h", "u", "p", "p1")
        assertEquals("p1-ch-42", channels.single().id)
        assertEquals("http://h/live/u/p/42.ts", channels.single().streamURL)
        assertEquals("one.tv", channels.single().tvgID)

        val seasons = xtream.parseSeriesInfo(
            """{"episodes":{"1":[{"id":"100","title":"Pilot","container_extension":"mkv","episode_num":1}]}}""",
            "http://h", "u", "p", "p1")
        assertEquals("http://h/series/u/p/100.mkv", seasons.single().episodes.single().streamURL)

        // "TmV3cw==" is Base64 for the title; timestamps are Unix seconds.
        val epg = xtream.parseShortEPG("""{"epg_listings":[{"title":"TmV3cw==","start_timestamp":"100","stop_timestamp":"200"}]}""")
        assertEquals(Triple("News", 100L, 200L), epg.single().let { Triple(it.title, it.startDateEpoch, it.endDateEpoch) })
    }

    @Test
    fun malformedRepliesGiveNothing() {
        // An HTML error page, broken JSON and a bare JSON string each give an empty result rather
        // than an exception.
        assertEquals(emptyList<Any>(), xtream.parseShortEPG("<html>502 Bad Gateway</html>"))
        assertEquals(emptyMap<String, Any>(), xtream.parseSimpleDataTable("{not json", "p1"))
        assertEquals(emptyList<Any>(), StalkerEPGDecoder.decode(Json.parseToJsonElement("\"error\""), "p1-ch-7", "7"))
    }

    /** An HTTP client whose every request is answered with the body that [reply] gives for its action, without a network. */
    private fun replying(reply: (action: String?) -> String) = OkHttpClient.Builder().addInterceptor { chain ->
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body(reply(chain.request().url.queryParameter("action")).toResponseBody()).build()
    }.build()

    @Test
    fun xmltvChannelNamesInAnotherScriptFindTheirOwnProgrammes() = runBlocking {
        // The feed's channel ids a and b are not the app's channel ids, so the guide reaches
        // p1-ch-1 and p1-ch-2 only by matching the Cyrillic display names.
        val feed = """<tv><channel id="a"><display-name>Первый канал</display-name></channel><channel id="b"><display-name>Культура</display-name></channel>
            <programme channel="a" start="20260101000000 +0000" stop="20260101010000 +0000"><title>Новости</title></programme>
            <programme channel="b" start="20260101000000 +0000" stop="20260101010000 +0000"><title>Театр</title></programme></tv>"""
        val channels = listOf(Channel("p1-ch-1", "Первый канал", streamURL = "http://h/1"), Channel("p1-ch-2", "Культура", streamURL = "http://h/2"))
        // The reply lambda ignores the action, so the guide URL only has to be well formed.
        val guide = XMLTVEPGService(HTTPClient(replying { feed })).fetchEPG("http://guide.test/epg.xml", channels)
        assertEquals(mapOf("p1-ch-1" to listOf("Новости"), "p1-ch-2" to listOf("Театр")), guide.entriesByChannel.mapValues { (_, list) -> list.map { it.title } })
    }

    @Test
    fun stalkerEpisodesWithoutASeasonTakeTheirPositionNotTheirId() = runBlocking {
        // Stalker calls need device credentials saved under the provider id, so p1 gets a MAC
        // before the portal service is built.
        val store = ProviderCredentialStore(ApplicationProvider.getApplicationContext())
        store.saveStalkerCredentials("p1", StalkerDeviceCredentials("00:1A:79:00:00:02"))
        // handshake hands back the token, get_episodes hands back two episodes with no season
        // field, and every other action an empty js list.
        val portal = replying { action ->
            when (action) {
                "handshake" -> """{"js":{"token":"T1"}}"""
                "get_episodes" -> """{"js":[{"id":"7001","name":"Pilot","cmd":"/e/1"},{"id":"7002","name":"Low Tide","cmd":"/e/2"}]}"""
                else -> """{"js":[]}"""
            }
        }
        val seasons = StalkerPortalService(store, portal).fetchSeriesDetails("p1", "http://portal.test/stalker_portal/c/", "9")
        // Two episodes with no season become seasons 1 and 2 by their order in the reply, not 7001
        // and 7002 from their ids.
        assertEquals(listOf(1, 2), seasons.map { it.seasonNumber })
    }

    @Test
    fun stalkerShortEpg() {
        val reply = Json.parseToJsonElement("""{"js":[
            {"ch_id":"7","name":"Late","start_timestamp":"300","stop_timestamp":"400"},
            {"ch_id":"7","name":"Early","descr":"first","start_timestamp":"1700000000000","stop_timestamp":"1700003600000"},
            {"ch_id":"8","name":"Other","start_timestamp":"100","stop_timestamp":"200"},
            {"ch_id":"7","name":"Broken","start_timestamp":"500","stop_timestamp":"500"}]}""")
        // Only rows whose ch_id matches the given "7" are kept; the "Other" row for channel 8 is
        // dropped, and "Broken" goes because its start and stop are both 500.
        val programs = StalkerEPGDecoder.decode(reply, "p1-ch-7", "7")
        // Millisecond times become seconds; other channels' rows and empty spans are dropped.
        assertEquals(listOf("Late", "Early"), programs.map { it.title })
        // 1700000000000 milliseconds divided by 1000 give 1700000000 seconds, while the 300 and
        // 400 of "Late" are already seconds and stay as they are.
        assertEquals(1700000000L, programs.last().startDateEpoch)
        assertEquals("first", programs.last().summary)
    }
}
