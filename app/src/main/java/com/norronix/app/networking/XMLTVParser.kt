/*
 * Pull-parses an XMLTV stream in one pass into lists of channels and programmes. parse walks the
 * events and hands each channel or programme start tag to its reader. The readers go through the
 * children with readChildren and must leave the parser on the element's end tag; skip ensures this
 * for any child they do not read. Times go through date, which returns null for anything it cannot
 * read.
 */
package com.norronix.app.networking

import android.util.Xml
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser

/**
 * Reads an XMLTV guide: its channels (id and display names) and programmes. A programme without a
 * channel, title or readable start and stop time is skipped.
 */
class XMLTVParser {
    fun parse(input: InputStream): XMLTVDocument {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        val channels = mutableListOf<XMLTVChannel>()
        val programs = mutableListOf<XMLTVProgram>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            // Channel and programme elements are matched by name at any depth. Their readers
            // consume the whole element, so its nested tags never reach this loop.
            if (event == XmlPullParser.START_TAG) when (parser.name) {
                "channel" -> readChannel(parser)?.let(channels::add)
                "programme" -> readProgram(parser)?.let(programs::add)
            }
            event = parser.next()
        }
        return XMLTVDocument(channels, programs)
    }

    private fun readChannel(parser: XmlPullParser): XMLTVChannel? {
        val id = parser.getAttributeValue(null, "id")
        val names = mutableListOf<String>()
        // Every display-name is kept in order. A channel without an id is dropped, but only after
        // its children have been consumed.
        readChildren(parser) { name -> if (name == "display-name") names += parser.nextText().trim() else skip(parser) }
        return id?.let { XMLTVChannel(it, names) }
    }

    private fun readProgram(parser: XmlPullParser): XMLTVProgram? {
        val channel = parser.getAttributeValue(null, "channel")
        val start = date(parser.getAttributeValue(null, "start"))
        val stop = date(parser.getAttributeValue(null, "stop"))
        var title: String? = null
        var subtitle: String? = null
        var description: String? = null
        val categories = mutableListOf<String>()
        var episode: String? = null
        var rating: String? = null
        var icon: String? = null
        var isNew = false
        // Only the first title is kept; the other single-value fields keep their last occurrence,
        // and categories accumulate.
        readChildren(parser) { name ->
            when (name) {
                "title" -> parser.nextText().trim().let { if (title == null) title = it }
                "sub-title" -> subtitle = parser.nextText().trim()
                "desc" -> description = parser.nextText().trim()
                "category" -> categories += parser.nextText().trim()
                "episode-num" -> episode = parser.nextText().trim()
                "icon" -> { icon = parser.getAttributeValue(null, "src"); skip(parser) }
                "new" -> { isNew = true; skip(parser) }
                "rating" -> readChildren(parser) { child -> if (child == "value") rating = parser.nextText().trim() else skip(parser) }
                else -> skip(parser)
            }
        }
        // Required fields are checked only after all children are read, so a skipped programme
        // still leaves the parser on its end tag.
        return XMLTVProgram(channel ?: return null, title ?: return null, subtitle, description, categories, episode, rating, icon, isNew, start ?: return null, stop ?: return null)
    }

    // Calls onChild for each child element, positioned on its start tag; onChild must consume it.
    private fun readChildren(parser: XmlPullParser, onChild: (String) -> Unit) {
        // An end tag has the same depth as its start tag, so the loop stops at this element's own
        // end tag.
        val depth = parser.depth
        while (true) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.depth == depth)) return
            if (event == XmlPullParser.START_TAG) onChild(parser.name)
        }
    }

    private fun skip(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) return
        // Consumes the current element and all its descendants by recursing on each child.
        readChildren(parser) { skip(parser) }
    }

    // XMLTV times read "20240101120000 +0100"; a time without an offset is UTC.
    private fun date(value: String?): Date? {
        // Example: a value with the offset +0100 parses to an instant one hour earlier in UTC. A
        // value shorter than 14 characters, or one with an offset the format cannot read, gives
        // null.
        val text = value?.trim()?.takeIf { it.length >= 14 } ?: return null
        val zone = text.substring(14).trim().ifEmpty { "+0000" }
        return runCatching {
            SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse("${text.take(14)} $zone")
        }.getOrNull()
    }
}
