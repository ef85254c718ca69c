/*
 * Turns JSON responses from a streaming catalog API into the app's Channel, ChannelGroup, Movie,
 * Series, Season, Episode, ProgramEntry and subtitle models. There are two paths. The *Stream
 * methods walk an InputStream token by token with the platform JsonReader. The String-taking
 * methods parse the whole text into a kotlinx JsonElement tree, bring it to an array through
 * extractArray and decode each element. Both paths build channel, movie and series ids and
 * playback URLs with the same patterns from providerID, serverURL and the encoded username and
 * password, and the EPG table keys its entries with the same channel id. Names, plots, cast,
 * titles and descriptions go through decodePossiblyBase64, which returns the raw text when
 * decoding does not fit.
 */
package com.norronix.app.data

import android.net.Uri
import android.util.Base64
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Episode
import com.norronix.app.models.ExternalSubtitleSource
import com.norronix.app.models.Movie
import com.norronix.app.models.ProgramEntry
import com.norronix.app.models.Season
import com.norronix.app.models.Series
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Charsets
import kotlin.text.Regex

/**
 * Parses Xtream Codes (XC) API responses into app models.
 */
class XtreamCatalogService {
    /**
     * Tolerant decoding settings for both parseToJsonElement and the response data classes.
     * Unknown keys are ignored. coerceInputValues makes a null for a non-nullable property that
     * has a default, or an unknown enum value, fall back to that default. isLenient accepts
     * unquoted strings and similar non-strict input.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
        encodeDefaults = true
    }

    fun parseChannelsStream(
        stream: InputStream,
        serverURL: String,
        username: String,
        password: String,
        providerID: String
    ): List<Channel> {
        // result is filled by parseChannelArray for every array found, so entries from several
        // arrays end up in one list in document order.
        val result = mutableListOf<Channel>()
        // Closing this reader in the finally block also closes the InputStreamReader and the given
        // stream, so the caller must not read the stream afterwards.
        val reader = android.util.JsonReader(InputStreamReader(stream, Charsets.UTF_8))
        try {
            // Lenient mode lets the platform reader accept non-standard JSON, such as unquoted
            // names or single-quoted strings, instead of failing the whole download.
            reader.setLenient(true)
            // The top level may be a bare array of channel objects or an object. For an object,
            // every array-valued member is parsed as a channel list whatever its name, and other
            // members are skipped, so {"a":[...],"b":[...]} yields the entries of both arrays.
            if (reader.peek() == android.util.JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
                while (reader.hasNext()) {
                    reader.nextName()
                    if (reader.peek() == android.util.JsonToken.BEGIN_ARRAY) {
                        parseChannelArray(reader, result, serverURL, username, password, providerID)
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
            } else {
                parseChannelArray(reader, result, serverURL, username, password, providerID)
            }
        } catch (e: Exception) {
            android.util.Log.e("XtreamStream", "parseChannelsStream error: ${e.message}")
            // Rethrowing surfaces a broken document to the caller; entries already parsed are
            // discarded along with the local list.
            throw e
        } finally {
            // Close failures are swallowed so they cannot replace the exception being rethrown or
            // turn a finished parse into a failure.
            try {
                reader.close()
            } catch (ignore: Exception) {}
        }
        return result
    }

    private fun parseChannelArray(
        reader: android.util.JsonReader,
        result: MutableList<Channel>,
        serverURL: String,
        username: String,
        password: String,
        providerID: String
    ) {
        // Expects the reader at BEGIN_ARRAY and leaves it just past the matching END_ARRAY. An
        // object produces a Channel only if it has a stream_id. Only five keys are read, and every
        // other value is skipped without being built.
        reader.beginArray()
        while (reader.hasNext()) {
            try {
                reader.beginObject()
                var streamId: String? = null
                var name: String? = null
                var categoryId: String? = null
                var epgChannelId: String? = null
                var streamIcon: String? = null
                while (reader.hasNext()) {
                    // readJsonScalar accepts strings, numbers and booleans alike, so "stream_id":
                    // 42 and "stream_id": "42" both give "42".
                    when (reader.nextName()) {
                        "stream_id" -> streamId = readJsonScalar(reader)
                        "name" -> name = readJsonScalar(reader)
                        "category_id" -> categoryId = readJsonScalar(reader)
                        "epg_channel_id" -> epgChannelId = readJsonScalar(reader)
                        "stream_icon" -> streamIcon = readJsonScalar(reader)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                if (streamId != null) {
                    // Example: providerID "p1", stream_id "42", username "u" and password "p" give
                    // id "p1-ch-42" and URL serverURL + "/live/u/p/42.ts". Uri.encode keeps
                    // reserved characters such as "/" or "@" in the credentials from splitting the
                    // path.
                    val chId = "$providerID-ch-$streamId"
                    // The label "Channel <id>" is used only when the name key is missing or null;
                    // a name that is not Base64 comes back unchanged from decodePossiblyBase64.
                    val decodedName = decodePossiblyBase64(name) ?: name ?: "Channel $streamId"
                    val chURL = "$serverURL/live/${Uri.encode(username)}/${Uri.encode(password)}/$streamId.ts"
                    // A missing category_id leaves groupID null. Otherwise the id follows the
                    // "-live-cat-" pattern that parseCategories builds with contentType "live",
                    // which is what ties a channel to its group.
                    val groupId = categoryId?.let { "$providerID-live-cat-$it" }
                    result.add(
                        Channel(
                            id = chId,
                            name = decodedName,
                            streamURL = chURL,
                            groupID = groupId,
                            logoURL = streamIcon,
                            tvgID = epgChannelId,
                            isLive = true
                        )
                    )
                }
            } catch (e: Exception) {
                // After an error part way through an element, skipValue is tried to move past it
                // so the loop can go on with the next element. If that also throws, the error is
                // ignored and hasNext is checked again.
                try {
                    reader.skipValue()
                } catch (ignore: Exception) {}
            }
        }
        reader.endArray()
    }

    fun parseMoviesStream(
        stream: InputStream,
        serverURL: String,
        username: String,
        password: String,
        providerID: String,
        limit: Int = Int.MAX_VALUE
    ): List<Movie> {
        // Same top-level handling as parseChannelsStream, with a cap on how many movies are
        // returned. Because result is shared by every array in a wrapping object, the limit counts
        // across them: with limit 10 and two arrays of 8, the first gives 8 and the second gives
        // 2.
        val result = mutableListOf<Movie>()
        val reader = android.util.JsonReader(InputStreamReader(stream, Charsets.UTF_8))
        try {
            reader.setLenient(true)
            if (reader.peek() == android.util.JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
                while (reader.hasNext()) {
                    reader.nextName()
                    if (reader.peek() == android.util.JsonToken.BEGIN_ARRAY) {
                        parseMovieArray(reader, result, serverURL, username, password, providerID, limit)
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
            } else {
                parseMovieArray(reader, result, serverURL, username, password, providerID, limit)
            }
        } catch (e: Exception) {
            // The error is logged and rethrown, and the stream is closed in finally, as in
            // parseChannelsStream.
            android.util.Log.e("XtreamStream", "parseMoviesStream error: ${e.message}")
            throw e
        } finally {
            try {
                reader.close()
            } catch (ignore: Exception) {}
        }
        return result
    }

    private fun parseMovieArray(
        reader: android.util.JsonReader,
        result: MutableList<Movie>,
        serverURL: String,
        username: String,
        password: String,
        providerID: String,
        limit: Int
    ) {
        // Reads movie objects until result holds limit entries. Only objects with a stream_id give
        // a Movie. year and rating are kept as the raw scalar text.
        reader.beginArray()
        // The size check means a limit of 0 or below reads no elements at all; the loop after this
        // one skips them all.
        while (reader.hasNext() && result.size < limit) {
            try {
                reader.beginObject()
                var streamId: String? = null
                var name: String? = null
                var categoryId: String? = null
                var containerExtension: String? = null
                var streamIcon: String? = null
                var plot: String? = null
                var year: String? = null
                var rating: String? = null
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "stream_id" -> streamId = readJsonScalar(reader)
                        "name" -> name = readJsonScalar(reader)
                        "category_id" -> categoryId = readJsonScalar(reader)
                        "container_extension" -> containerExtension = readJsonScalar(reader)
                        "stream_icon" -> streamIcon = readJsonScalar(reader)
                        "plot" -> plot = readJsonScalar(reader)
                        "year" -> year = readJsonScalar(reader)
                        "rating" -> rating = readJsonScalar(reader)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                if (streamId != null) {
                    val id = "$providerID-movie-$streamId"
                    val decodedName = decodePossiblyBase64(name) ?: name ?: "Movie $streamId"
                    val groupId = categoryId?.let { "$providerID-movie-cat-$it" }
                    // The extension defaults to "mp4". For example, stream_id "7" with extension
                    // "mkv" gives serverURL + "/movie/u/p/7.mkv".
                    val ext = containerExtension ?: "mp4"
                    val url = "$serverURL/movie/${Uri.encode(username)}/${Uri.encode(password)}/$streamId.$ext"
                    val decodedPlot = decodePossiblyBase64(plot) ?: plot
                    result.add(
                        Movie(
                            id = id,
                            providerMovieID = streamId,
                            name = decodedName,
                            posterURL = streamIcon,
                            streamURL = url,
                            categoryID = groupId,
                            summary = decodedPlot,
                            year = year,
                            rating = rating
                        )
                    )
                }
            } catch (e: Exception) {
                try {
                    reader.skipValue()
                } catch (ignore: Exception) {}
            }
        }
        // Once the limit is reached, the rest of the array must still be consumed. Otherwise
        // endArray would throw on the unread elements and abort the whole parse.
        while (reader.hasNext()) {
            reader.skipValue()
        }
        reader.endArray()
    }

    fun parseSeriesStream(
        stream: InputStream,
        providerID: String,
        limit: Int = Int.MAX_VALUE
    ): List<Series> {
        // Streams series summaries with the same top-level handling, limit rule and
        // close-on-finish behaviour as parseMoviesStream. No server or credentials are needed
        // because a series summary carries no playback URL; episode URLs are built by
        // parseSeriesInfo.
        val result = mutableListOf<Series>()
        val reader = android.util.JsonReader(InputStreamReader(stream, Charsets.UTF_8))
        try {
            reader.setLenient(true)
            if (reader.peek() == android.util.JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
                while (reader.hasNext()) {
                    reader.nextName()
                    if (reader.peek() == android.util.JsonToken.BEGIN_ARRAY) {
                        parseSeriesArray(reader, result, providerID, limit)
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
            } else {
                parseSeriesArray(reader, result, providerID, limit)
            }
        } catch (e: Exception) {
            android.util.Log.e("XtreamStream", "parseSeriesStream error: ${e.message}")
            throw e
        } finally {
            try {
                reader.close()
            } catch (ignore: Exception) {}
        }
        return result
    }

    private fun parseSeriesArray(
        reader: android.util.JsonReader,
        result: MutableList<Series>,
        providerID: String,
        limit: Int
    ) {
        // Reads series objects until limit is reached, keeping only objects with a series_id.
        // Name, plot and cast are Base64-checked; cover, releaseDate and rating are stored as
        // read.
        reader.beginArray()
        while (reader.hasNext() && result.size < limit) {
            try {
                reader.beginObject()
                var seriesId: String? = null
                var name: String? = null
                var categoryId: String? = null
                var cover: String? = null
                var plot: String? = null
                var cast: String? = null
                var releaseDate: String? = null
                var rating: String? = null
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "series_id" -> seriesId = readJsonScalar(reader)
                        "name" -> name = readJsonScalar(reader)
                        "category_id" -> categoryId = readJsonScalar(reader)
                        "cover" -> cover = readJsonScalar(reader)
                        "plot" -> plot = readJsonScalar(reader)
                        "cast" -> cast = readJsonScalar(reader)
                        "releaseDate" -> releaseDate = readJsonScalar(reader)
                        "rating" -> rating = readJsonScalar(reader)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                if (seriesId != null) {
                    // Example: providerID "p1", series_id "9" and category_id "3" give id
                    // "p1-series-9" and category "p1-series-cat-3".
                    val id = "$providerID-series-$seriesId"
                    val decodedName = decodePossiblyBase64(name) ?: name ?: "Series $seriesId"
                    val groupId = categoryId?.let { "$providerID-series-cat-$it" }
                    val decodedPlot = decodePossiblyBase64(plot) ?: plot
                    val decodedCast = decodePossiblyBase64(cast) ?: cast
                    result.add(
                        Series(
                            id = id,
                            providerSeriesID = seriesId,
                            name = decodedName,
                            coverURL = cover,
                            summary = decodedPlot,
                            cast = decodedCast,
                            releaseDate = releaseDate,
                            rating = rating,
                            categoryID = groupId
                        )
                    )
                }
            } catch (e: Exception) {
                try {
                    reader.skipValue()
                } catch (ignore: Exception) {}
            }
        }
        // Skips the elements left after the limit so endArray can succeed, as in parseMovieArray.
        while (reader.hasNext()) {
            reader.skipValue()
        }
        reader.endArray()
    }

    /**
     * Reads a scalar JSON value (String, Number, or Boolean) from the current position in JsonReader and returns it as a String.
     */
    private fun readJsonScalar(reader: android.util.JsonReader): String? {
        // Every branch consumes exactly one value. Arrays and objects are skipped and reported as
        // null, so the caller's name/value loop stays aligned. A number is read with nextString so
        // it arrives as text, e.g. 42 becomes "42".
        return when (reader.peek()) {
            android.util.JsonToken.STRING -> reader.nextString()
            android.util.JsonToken.NUMBER -> reader.nextString()
            android.util.JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            android.util.JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            else -> {
                reader.skipValue()
                null
            }
        }
    }

    // MARK: - Helper methods

    private fun cleanJson(text: String): String {
        // Trims surrounding whitespace and removes every byte-order mark and NUL character
        // anywhere in the text, so they cannot reach parseToJsonElement.
        return text.trim().replace("\uFEFF", "").replace("\u0000", "")
    }

    private fun extractArray(jsonText: String, context: String): JsonArray {
        // Brings any response shape down to a JsonArray of entries so the list parsers can iterate
        // without checking the shape. An empty text, a primitive or null root, or a parse error
        // gives an empty array; only the parse error is logged, with the context label.
        val clean = cleanJson(jsonText)
        if (clean.isEmpty()) return JsonArray(emptyList())
        return try {
            val element = json.parseToJsonElement(clean)
            when (element) {
                is JsonArray -> element
                is JsonObject -> {
                    // Try common key wrappers
                    val commonKeys = listOf(
                        "data", "results", "streams", "available_channels", 
                        "live_streams", "categories", "movie_streams", 
                        "series", "items", "rows"
                    )
                    // Keys are tried in list order and the first hit wins, so an object with both
                    // "data" and "results" arrays returns only "data". A wrapper key holding a
                    // primitive or null is passed over.
                    for (key in commonKeys) {
                        val arr = element[key]
                        if (arr is JsonArray) return arr
                        // An object wrapper gives its values in order, e.g.
                        // {"data":{"1":{...},"2":{...}}} yields the two inner objects.
                        if (arr is JsonObject) return JsonArray(arr.values.toList())
                    }
                    // A single entity object is wrapped as a one-element array
                    val listOfSingleEntityKeys = listOf("stream_id", "category_id", "series_id", "name", "title")
                    var isSingleEntity = false
                    for (key in listOfSingleEntityKeys) {
                        if (element.containsKey(key)) {
                            isSingleEntity = true
                            break
                        }
                    }
                    // An object with any entity key such as "name" is treated as one entry, so it
                    // is not searched further for nested objects.
                    if (isSingleEntity) {
                        return JsonArray(listOf(element))
                    }
                    // If it's a Map of objects
                    val mapped = element.values.filterIsInstance<JsonObject>()
                    if (mapped.isNotEmpty()) JsonArray(mapped) else JsonArray(emptyList())
                }
                else -> JsonArray(emptyList())
            }
        } catch (e: Exception) {
            android.util.Log.e("XtreamService", "Error extracting array from $context: ${e.message}")
            JsonArray(emptyList())
        }
    }

    private fun jsonToString(element: JsonElement?): String? {
        // Turns a loosely typed field into text. Primitives give their content without quotes, so
        // 5 and "5" both become "5". An object or array becomes its JSON text. Missing and null
        // give null, which callers use to skip entries that lack an id.
        if (element == null || element is JsonNull) return null
        return if (element is JsonPrimitive) {
            element.content
        } else {
            element.toString()
        }
    }

    private fun jsonToLong(element: JsonElement?): Long? {
        // Reads an integer from a number or a numeric string: 3600 and "3600" both give 3600.
        // Fractions, other text, objects, arrays, missing fields and null all give null.
        if (element == null || element is JsonNull) return null
        if (element is JsonPrimitive) {
            return element.longOrNull ?: element.content.toLongOrNull()
        }
        return null
    }

    // MARK: - Categories Parser

    fun parseCategories(jsonText: String, providerID: String, contentType: String = "live"): List<ChannelGroup> {
        // Each category becomes a ChannelGroup with id
        // "<providerID>-<contentType>-cat-<category_id>", e.g. "p1-movie-cat-5" for contentType
        // "movie". Callers must pass "live", "movie" or "series" to match the group ids the
        // content parsers build. Entries missing an id or a name are skipped, and a decoding error
        // drops only that entry.
        val jsonArray = extractArray(jsonText, "categories")
        val result = mutableListOf<ChannelGroup>()
        for (element in jsonArray) {
            try {
                val cat = json.decodeFromJsonElement<XtreamCategory>(element)
                val catId = jsonToString(cat.category_id) ?: continue
                val catName = cat.category_name ?: continue
                val decodedName = decodePossiblyBase64(catName) ?: catName
                result.add(
                    ChannelGroup(
                        id = "$providerID-$contentType-cat-$catId",
                        name = decodedName
                    )
                )
            } catch (e: Exception) {
                // Ignore parsing errors for individual entries
            }
        }
        return result
    }

    // MARK: - Live Channels Parser

    fun parseChannels(
        jsonText: String,
        serverURL: String,
        username: String,
        password: String,
        providerID: String
    ): List<Channel> {
        // Gives the same id, URL and group id patterns as parseChannelsStream, but from the whole
        // response text. It accepts any shape extractArray handles, and the catch below drops only
        // the failing entry.
        val jsonArray = extractArray(jsonText, "channels")
        val result = mutableListOf<Channel>()
        for (element in jsonArray) {
            try {
                val ls = json.decodeFromJsonElement<XtreamLiveStream>(element)
                // jsonToString accepts a numeric or string stream_id; an entry without one is
                // skipped by continue.
                val streamId = jsonToString(ls.stream_id) ?: continue
                val categoryID = jsonToString(ls.category_id)
                
                val chId = "$providerID-ch-$streamId"
                val decodedName = decodePossiblyBase64(ls.name) ?: ls.name ?: "Channel $streamId"
                val chURL = "$serverURL/live/${Uri.encode(username)}/${Uri.encode(password)}/$streamId.ts"
                val groupID = categoryID?.let { "$providerID-live-cat-$it" }
                
                result.add(
                    Channel(
                        id = chId,
                        name = decodedName,
                        groupID = groupID,
                        streamURL = chURL,
                        logoURL = ls.stream_icon,
                        isLive = true,
                        tvgID = ls.epg_channel_id
                    )
                )
            } catch (e: Exception) {
                // Ignore parsing errors for individual entries
            }
        }
        return result
    }

    // MARK: - Movies Parser

    fun parseMovies(
        jsonText: String,
        serverURL: String,
        username: String,
        password: String,
        providerID: String
    ): List<Movie> {
        // Like parseMoviesStream but with no limit. rating and year go through jsonToString so
        // numeric values become text, and external subtitles are read from the entry's subtitles
        // field.
        val jsonArray = extractArray(jsonText, "movies")
        val result = mutableListOf<Movie>()
        for (element in jsonArray) {
            try {
                val m = json.decodeFromJsonElement<XtreamMovie>(element)
                val streamId = jsonToString(m.stream_id) ?: continue
                val categoryID = jsonToString(m.category_id)
                
                val id = "$providerID-movie-$streamId"
                val decodedName = decodePossiblyBase64(m.name) ?: m.name ?: "Movie $streamId"
                val groupID = categoryID?.let { "$providerID-movie-cat-$it" }
                val containerExtension = m.container_extension ?: "mp4"
                val streamURL = "$serverURL/movie/${Uri.encode(username)}/${Uri.encode(password)}/$streamId.$containerExtension"
                val plot = decodePossiblyBase64(m.plot) ?: m.plot

                result.add(
                    Movie(
                        id = id,
                        providerMovieID = streamId,
                        name = decodedName,
                        streamURL = streamURL,
                        categoryID = groupID,
                        posterURL = m.stream_icon,
                        summary = plot,
                        rating = jsonToString(m.rating),
                        year = jsonToString(m.year),
                        externalSubtitles = parseExternalSubtitles(m.subtitles)
                    )
                )
            } catch (e: Exception) {
                // Ignore parsing errors for individual entries
            }
        }
        return result
    }

    // MARK: - Series List Parser

    fun parseSeries(
        jsonText: String,
        providerID: String
    ): List<Series> {
        // Like parseSeriesStream but with no limit. rating goes through jsonToString, while cover
        // and releaseDate are used as the data class decoded them.
        val jsonArray = extractArray(jsonText, "series")
        val result = mutableListOf<Series>()
        for (element in jsonArray) {
            try {
                val s = json.decodeFromJsonElement<XtreamSeries>(element)
                val seriesId = jsonToString(s.series_id) ?: continue
                val categoryID = jsonToString(s.category_id)
                
                val id = "$providerID-series-$seriesId"
                val decodedName = decodePossiblyBase64(s.name) ?: s.name ?: "Series $seriesId"
                val groupID = categoryID?.let { "$providerID-series-cat-$it" }
                val decodedPlot = decodePossiblyBase64(s.plot) ?: s.plot
                val decodedCast = decodePossiblyBase64(s.cast) ?: s.cast

                result.add(
                    Series(
                        id = id,
                        providerSeriesID = seriesId,
                        name = decodedName,
                        coverURL = s.cover,
                        summary = decodedPlot,
                        cast = decodedCast,
                        releaseDate = s.releaseDate,
                        rating = jsonToString(s.rating),
                        categoryID = groupID
                    )
                )
            } catch (e: Exception) {
                // Ignore parsing errors for individual entries
            }
        }
        return result
    }

    // MARK: - Series Seasons & Episodes Parser

    fun parseSeriesInfo(
        jsonText: String,
        serverURL: String,
        username: String,
        password: String,
        providerID: String
    ): List<Season> {
        // Builds seasons from the "episodes" object of a series-info response, whose keys are
        // season labels and whose values are episode arrays. A root that is not an object gives an
        // empty list, and any other top-level failure is logged and also gives an empty list.
        return try {
            val clean = cleanJson(jsonText)
            val element = json.parseToJsonElement(clean)
            if (element !is JsonObject) return emptyList()

            val result = mutableListOf<Season>()
            val episodesObj = element["episodes"]
            if (episodesObj is JsonObject) {
                for ((seasonKey, episodesArrayElement) in episodesObj.entries) {
                    // A season whose value is not an array is skipped entirely.
                    if (episodesArrayElement !is JsonArray) continue
                    
                    // A non-numeric key gets season number 1 but keeps its own text in the season
                    // id and title. For example, key "2" gives id "p1-season-2" and title "Season
                    // 2".
                    val seasonNumber = seasonKey.toIntOrNull() ?: 1
                    val episodes = episodesArrayElement.mapNotNull { epElement ->
                        try {
                            val e = json.decodeFromJsonElement<XtreamEpisode>(epElement)
                            // An episode without an id is dropped, and so is one that fails to
                            // decode.
                            val streamEpId = jsonToString(e.id) ?: return@mapNotNull null
                            // A missing or non-numeric episode_num becomes 0, and that 0 also
                            // shows in the fallback title "Episode 0".
                            val episodeNum = jsonToString(e.episode_num)?.toIntOrNull() ?: 0

                            val id = "$providerID-ep-$streamEpId"
                            val decodedTitle = decodePossiblyBase64(e.title) ?: "Episode $episodeNum"
                            val containerExtension = e.container_extension ?: "mp4"
                            // Example: id "88" with extension "mkv" gives serverURL +
                            // "/series/u/p/88.mkv"; the extension defaults to "mp4".
                            val streamURL = "$serverURL/series/${Uri.encode(username)}/${Uri.encode(password)}/$streamEpId.$containerExtension"
                            val plot = decodePossiblyBase64(e.info?.plot) ?: e.info?.plot
                            // Subtitles on the episode itself take precedence; those under info
                            // are used only when the episode-level value is missing.
                            val subtitles = parseExternalSubtitles(e.subtitles ?: e.info?.subtitles)

                            Episode(
                                id,
                                streamEpId,
                                decodedTitle,
                                seasonNumber,
                                episodeNum,
                                streamURL,
                                plot,
                                subtitles
                            )
                        } catch (ex: Exception) {
                            null
                        }
                    }
                    
                    // A season left with no usable episodes is omitted rather than shown empty.
                    if (episodes.isNotEmpty()) {
                        result.add(
                            Season(
                                id = "$providerID-season-$seasonKey",
                                seasonNumber = seasonNumber,
                                title = "Season $seasonKey",
                                episodes = episodes
                            )
                        )
                    }
                }
            }
            // sortedBy is stable, so seasons sharing a number, such as several non-numeric keys
            // all mapped to 1, keep their order from the episodes object.
            result.sortedBy { it.seasonNumber }
        } catch (e: Exception) {
            android.util.Log.e("XtreamService", "Error parsing series info: ${e.message}")
            emptyList()
        }
    }

    private fun parseExternalSubtitles(element: JsonElement?): List<ExternalSubtitleSource> {
        // Accepts several subtitle shapes: an array of URL strings or descriptor objects, a single
        // URL string, or an object keyed by language. Each is turned into ExternalSubtitleSource
        // objects, and repeated URLs keep their first occurrence.
        if (element == null || element is JsonNull) return emptyList()

        val candidates = when (element) {
            is JsonArray -> element.toList()
            is JsonObject -> element.entries.map { (key, value) ->
                if (value is JsonPrimitive) {
                    buildJsonObject {
                        put("url", value)
                        put("language", JsonPrimitive(key))
                    }
                } else {
                    value
                }
            }
            is JsonPrimitive -> listOf(element)
            else -> emptyList()
        }

        // Only URLs starting with "http" in any case are kept, which includes https.
        return candidates
            .mapNotNull { candidate ->
                when (candidate) {
                    is JsonPrimitive -> candidate.contentOrNull
                        ?.takeIf { it.startsWith("http", ignoreCase = true) }
                        ?.let { ExternalSubtitleSource(url = it) }

                    is JsonObject -> {
                        // The URL keys are tried in order and the first non-null one is used. If
                        // that value does not start with "http", the whole descriptor is dropped,
                        // even when a later key holds an http URL.
                        val url = listOf("url", "file", "src", "subtitle_url")
                            .firstNotNullOfOrNull { candidate[it]?.jsonPrimitive?.contentOrNull }
                            ?.takeIf { it.startsWith("http", ignoreCase = true) }
                            ?: return@mapNotNull null
                        // name comes from the first of name, label or title, and language from the
                        // first of language, lang or code. mimeType comes only from "mime_type".
                        // isDefault is false unless "default" reads as a boolean true.
                        ExternalSubtitleSource(
                            url = url,
                            name = listOf("name", "label", "title")
                                .firstNotNullOfOrNull { candidate[it]?.jsonPrimitive?.contentOrNull },
                            language = listOf("language", "lang", "code")
                                .firstNotNullOfOrNull { candidate[it]?.jsonPrimitive?.contentOrNull },
                            mimeType = candidate["mime_type"]?.jsonPrimitive?.contentOrNull,
                            isDefault = candidate["default"]?.jsonPrimitive?.booleanOrNull ?: false
                        )
                    }

                    else -> null
                }
            }
            .distinctBy { it.url }
    }

    /**
     * Collects subtitle sources from a VOD info response. It looks in five places: the top-level
     * "subtitles", then "subtitles" and "subtitle" under "info", then the same two under
     * "movie_data". Results are merged in that order and repeated URLs are dropped.
     */
    fun parseVodExternalSubtitles(jsonText: String): List<ExternalSubtitleSource> = runCatching {
        val element = json.parseToJsonElement(cleanJson(jsonText))
        // runCatching is inline, so this return leaves parseVodExternalSubtitles directly with an
        // empty list for a non-object root.
        if (element !is JsonObject) return emptyList()
        val candidates = listOf(
            element["subtitles"],
            (element["info"] as? JsonObject)?.get("subtitles"),
            (element["info"] as? JsonObject)?.get("subtitle"),
            (element["movie_data"] as? JsonObject)?.get("subtitles"),
            (element["movie_data"] as? JsonObject)?.get("subtitle")
        )
        candidates.flatMap { parseExternalSubtitles(it) }.distinctBy { it.url }
    }.onFailure {
        // Invalid JSON or any other failure is logged as a warning and gives an empty list.
        android.util.Log.w("XtreamService", "Unable to parse VOD subtitle metadata: ${it.message}")
    }.getOrDefault(emptyList())

    // MARK: - EPG Parsers

    fun parseShortEPG(jsonText: String): List<ProgramEntry> {
        // Accepts an object carrying "epg_listings" or a bare array of listings; anything else
        // gives no entries. Each entry gets a fresh random UUID, so ids differ between calls for
        // the same programme. There is no per-listing catch, so a listing that fails to convert
        // makes the whole call return an empty list.
        return try {
            val clean = cleanJson(jsonText)
            val element = json.parseToJsonElement(clean)
            val listings = if (element is JsonObject && element.containsKey("epg_listings")) {
                json.decodeFromJsonElement<XtreamEPGResponse>(element).epg_listings
            } else if (element is JsonArray) {
                json.decodeFromJsonElement<List<XtreamEPGListing>>(element)
            } else {
                emptyList()
            }

            // A new formatter per call means no instance is shared between calls. It is pinned to
            // UTC so text times in the "yyyy-MM-dd HH:mm:ss" form are read as UTC.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")

            // Accepts unix seconds or a UTC "yyyy-MM-dd HH:mm:ss" date; null when neither fits
            fun tryParseDate(value: String?): Long? {
                if (value.isNullOrBlank()) return null
                // A purely numeric value is taken as Unix seconds as it stands, e.g. "3600" gives
                // 3600. A text date's milliseconds are divided by 1000, so both forms yield
                // seconds.
                return value.toLongOrNull() ?: try {
                    sdf.parse(value)?.time?.div(1000)
                } catch (e: Exception) {
                    null
                }
            }

            listings.map { el ->
                val start = tryParseDate(jsonToString(el.start_timestamp)) ?: tryParseDate(el.start) ?: 0L
                val stop = tryParseDate(jsonToString(el.stop_timestamp)) ?: tryParseDate(el.end) ?: 0L
                ProgramEntry(
                    id = java.util.UUID.randomUUID().toString(),
                    channelID = "",
                    title = decodePossiblyBase64(el.title) ?: "Unknown",
                    summary = decodePossiblyBase64(el.description) ?: "",
                    startDateEpoch = start,
                    endDateEpoch = stop
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("XtreamService", "Error parsing short EPG: ${e.message}")
            emptyList()
        }
    }

    fun parseSimpleDataTable(jsonText: String, providerID: String): Map<String, List<ProgramEntry>> {
        // Maps a per-stream EPG table to ProgramEntry lists keyed by channel id. A failure of the
        // whole parse gives an empty map and, unlike the other parsers, nothing is logged.
        return try {
            val clean = cleanJson(jsonText)
            val element = json.parseToJsonElement(clean)
            val result = mutableMapOf<String, List<ProgramEntry>>()

            if (element is JsonObject) {
                android.util.Log.d("XtreamService", "Parsing simple data table with ${element.size} keys")
                // The root keys are stream ids, so key "42" under providerID "p1" becomes
                // "p1-ch-42", the same id that parseChannels and parseChannelsStream give that
                // stream.
                for ((streamIdKey, streamData) in element.entries) {
                    // A stream entry that is not an object, or that has no "epg_listings" array,
                    // contributes nothing.
                    if (streamData !is JsonObject) continue
                    
                    val epgListings = streamData["epg_listings"]
                    if (epgListings is JsonArray) {
                        val channelId = "$providerID-ch-$streamIdKey"
                        val parsed = epgListings.mapNotNull { epElement ->
                            if (epElement !is JsonObject) return@mapNotNull null
                            try {
                                // A listing without a title is skipped, and a listing that is not
                                // an object is skipped as well.
                                val title = jsonToString(epElement["title"]) ?: return@mapNotNull null
                                // jsonToLong reads numeric or numeric-string timestamps; a missing
                                // or unreadable timestamp becomes 0.
                                val start = jsonToLong(epElement["start_timestamp"]) ?: 0L
                                val stop = jsonToLong(epElement["stop_timestamp"]) ?: 0L
                                ProgramEntry(
                                    id = java.util.UUID.randomUUID().toString(),
                                    channelID = channelId,
                                    title = decodePossiblyBase64(title) ?: title,
                                    summary = decodePossiblyBase64(jsonToString(epElement["description"])) ?: "",
                                    startDateEpoch = start,
                                    endDateEpoch = stop
                                )
                            } catch (e: Exception) {
                                null
                            }
                        }
                        // A channel is added to the map only if at least one listing survived.
                        if (parsed.isNotEmpty()) {
                            result[channelId] = parsed
                        }
                    }
                }
            }
            result
        } catch (e: Exception) {
            emptyMap()
        }
    }

    // MARK: - Base64 Decoding

    private fun decodePossiblyBase64(text: String?): String? {
        // Decodes text only when it looks like standard Base64 and decodes to readable UTF-8;
        // otherwise it returns the text unchanged. null stays null.
        if (text == null) return null
        if (text.isEmpty()) return ""
        // The length must be a multiple of 4, so "Sport" (5 characters) is returned as is.
        if (text.length % 4 != 0) return text
        
        // The pattern allows only the Base64 alphabet, needs at least one character before the
        // padding, and allows at most two trailing "=". So "News 24" (it has a space) and "===="
        // are returned unchanged.
        val base64Regex = Regex("^[A-Za-z0-9+/]+={0,2}$")
        if (!base64Regex.matches(text)) return text
        
        return try {
            // A decode error throws, and the catch below turns it into returning the original
            // text.
            val bytes = Base64.decode(text, Base64.DEFAULT)
            val decoded = String(bytes, Charsets.UTF_8)
            
            // Keep the original text when the decoded result has control characters, is blank, or is
            // not valid UTF-8 (the decoder put replacement characters in its place)
            val hasControlChars = decoded.any { it < 32.toChar() && it != '\n' && it != '\r' && it != '\t' }
            // Short plain words with only letters can pass the checks above. The
            // control-character, blank and replacement-character tests then decide whether the
            // decoded text replaces them.
            if (hasControlChars || decoded.isBlank() || '\uFFFD' in decoded) text else decoded
        } catch (e: Exception) {
            text
        }
    }
}
