/*
 * Turns M3U playlist text into M3UEntry values by reading it line by line. #EXTINF and #EXTGRP
 * lines build a pending name-and-attributes record. The next line not starting with # is taken as
 * the URL, which consumes that record into one entry and clears it.
 */
package com.norronix.app.data

class M3UParser {

    private data class PendingMeta(
        val name: String,
        val attributes: Map<String, String>
    )

    private val attributeRegex = Regex("([A-Za-z0-9_-]+)=\"([^\"]*)\"")

    fun parse(text: String): List<M3UEntry> {
        val entries = mutableListOf<M3UEntry>()
        var pending: PendingMeta? = null

        text.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach

            when {
                line.startsWith("#EXTINF") -> {
                    pending = parseExtInf(line)
                }
                line.startsWith("#EXTGRP:") -> {
                    val groupName = line.substringAfter(':').trim()
                    // An #EXTGRP before any #EXTINF creates a placeholder named Unknown; ext-group
                    // is used only when group-title is missing or blank.
                    pending = (pending ?: PendingMeta(name = "Unknown", attributes = emptyMap()))
                        .copy(attributes = (pending?.attributes ?: emptyMap()) + ("ext-group" to groupName))
                }
                // Other directives such as #EXTM3U are skipped and keep the pending metadata.
                line.startsWith("#") -> Unit
                else -> {
                    val meta = pending
                    val attrs = meta?.attributes ?: emptyMap()
                    // The name falls back to the URL's last path segment, so a/b/c.ts gives c.ts;
                    // dashed keys win over underscored ones.
                    entries += M3UEntry(
                        name = meta?.name ?: attrs["tvg-name"] ?: line.substringAfterLast('/'),
                        url = line,
                        groupTitle = attrs["group-title"].takeUnless { it.isNullOrBlank() } ?: attrs["ext-group"],
                        tvgID = attrs["tvg-id"],
                        tvgLogo = attrs["tvg-logo"],
                        mediaType = attrs["media-type"] ?: attrs["media_type"],
                        seriesTitle = attrs["series-title"] ?: attrs["series_name"],
                        seasonNumber = (attrs["season-number"] ?: attrs["season_number"])?.toIntOrNull(),
                        episodeNumber = (attrs["episode-number"] ?: attrs["episode_number"])?.toIntOrNull()
                    )
                    // Clearing ties each #EXTINF to one URL, so a later bare URL gets no
                    // attributes.
                    pending = null
                }
            }
        }

        return entries
    }

    private fun parseExtInf(line: String): PendingMeta {
        // The first comma outside quoted attribute values separates the header from the display name
        var commaIndex = -1
        var inQuotes = false
        for (index in line.indices) {
            val char = line[index]
            if (char == '"') {
                // Toggling on each quote keeps a comma inside a value like group-title="A, B" from
                // ending the header.
                inQuotes = !inQuotes
            } else if (char == ',' && !inQuotes) {
                commaIndex = index
                break
            }
        }

        val headerPart = if (commaIndex >= 0) line.take(commaIndex) else line
        val displayName = if (commaIndex >= 0) line.substring(commaIndex + 1).trim() else "Unknown"
        val attrs = mutableMapOf<String, String>()
        attributeRegex.findAll(headerPart).forEach { match ->
            val key = match.groupValues[1].lowercase()
            val value = match.groupValues[2]
            attrs[key] = value
        }
        return PendingMeta(name = displayName, attributes = attrs)
    }
}
