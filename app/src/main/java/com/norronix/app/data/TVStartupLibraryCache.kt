/*
 * Saves a prepared TV library (channels with their owners, movies, series and groups) to one
 * binary file and loads it back. A write goes to a ".pending" sibling file and contains, in order:
 * a big-endian magic number and format version, a signature text, four count-prefixed lists of
 * length-prefixed texts, and finally a CRC32 of every earlier byte. That file is synced and then
 * renamed over the target. A read checks the size, magic, version and signature, parses through a
 * buffered reader that keeps its own CRC, and returns null on a signature mismatch, an I/O error
 * or a failed check. Every public method is synchronized on the instance.
 */
package com.norronix.app.data

import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.CRC32
import java.util.zip.CheckedOutputStream

class TVStartupLibraryCache(private val file: File) {
    /**
     * Set as soon as the magic and version checks pass, so it keeps that version even if parsing
     * later fails or the signature differs; it stays 0 until a read gets that far.
     */
    var lastReadVersion: Int = 0
        private set

    @Synchronized
    fun read(signature: String, omitDetails: Boolean = false): PreparedTVLibrary? {
        return try {
            FileInputStream(file).use { rawStream ->
                val length = rawStream.channel.size()
                // 16 bytes is the magic, the version and the 8-byte checksum; anything shorter, or
                // larger than 512 MiB, is rejected before parsing.
                require(length in 16..MAX_CACHE_BYTES)
                // The last 8 bytes hold the CRC32 of everything before them.
                val input = LibraryInput(rawStream, length - 8)
                // Interns repeated values such as group IDs, years and ratings, so equal strings
                // across items share one instance.
                val sharedTexts = hashMapOf<String, String>()

                require(input.number() == MAGIC)
                val version = input.number()
                require(version in MINIMUM_VERSION..FORMAT_VERSION)
                lastReadVersion = version
                // A different signature means the cache belongs to other input, so this returns
                // null at once, without reading further or verifying the checksum.
                if (input.text() != signature) return null
                val channelOwners = hashMapOf<String, String>()

                fun sharedText(): String? {
                    val value = input.text() ?: return null
                    return sharedTexts.getOrPut(value) { value }
                }

                fun detailText(): String? {
                    // With omitDetails set, summary and cast are skipped by their byte length
                    // rather than decoded, and come back as null; a length of -1 already means
                    // null, so nothing follows it.
                    if (!omitDetails) return input.text()
                    val byteCount = input.number()
                    if (byteCount != -1) {
                        require(byteCount in 0..minOf(MAX_TEXT_BYTES, input.remaining()))
                        input.skip(byteCount)
                    }
                    return null
                }

                // Lists and fields must be read in exactly the order write emits them; each
                // channel's owner text comes before its own fields.
                val channels = input.items {
                    val owner = requireNotNull(sharedText())
                    Channel(
                        id = input.requiredText(),
                        name = input.requiredText(),
                        groupID = sharedText(),
                        streamURL = input.requiredText(),
                        logoURL = input.text(),
                        tvgID = input.text(),
                        isLive = input.byte() != 0
                    ).also { channelOwners[it.id] = owner }
                }
                val movies = input.items {
                    Movie(
                        id = input.requiredText(),
                        providerMovieID = input.requiredText(),
                        name = input.requiredText(),
                        categoryID = sharedText(),
                        streamURL = input.requiredText(),
                        posterURL = input.text(),
                        backdropURL = input.text(),
                        summary = detailText(),
                        year = sharedText(),
                        rating = sharedText(),
                        cast = detailText()
                    )
                }
                val series = input.items {
                    Series(
                        id = input.requiredText(),
                        providerSeriesID = input.requiredText(),
                        name = input.requiredText(),
                        categoryID = sharedText(),
                        coverURL = input.text(),
                        summary = detailText(),
                        cast = detailText(),
                        releaseDate = input.text(),
                        rating = sharedText()
                    )
                }
                val groups = input.items {
                    ChannelGroup(id = input.requiredText(), name = input.requiredText())
                }
                // Confirms every byte before the trailer was consumed, the stored CRC matches, and
                // nothing follows it.
                input.finish()
                PreparedTVLibrary(channels, movies, series, groups, channelOwners)
            }
        } catch (e: IOException) {
            // A corrupt, truncated or missing file is reported the same way as a cache miss.
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun write(signature: String, library: PreparedTVLibrary) {
        file.parentFile?.mkdirs()
        // The existing cache stays untouched until the new file is complete and renamed.
        val pending = File(file.path + ".pending")
        try {
            FileOutputStream(pending).use { output ->
                val checksum = CRC32()
                // The checksum stream sits under the buffer, so checksum.value is only complete
                // after the flush below.
                val data = DataOutputStream(BufferedOutputStream(CheckedOutputStream(output, checksum), 128 * 1024))
                data.writeInt(MAGIC)
                data.writeInt(FORMAT_VERSION)
                fun text(value: String?) {
                    if (value == null) {
                        data.writeInt(-1)
                        return
                    }
                    // The prefix counts UTF-8 bytes, not characters: "é" is written as length 2
                    // followed by 2 bytes.
                    val bytes = value.toByteArray()
                    require(bytes.size <= MAX_TEXT_BYTES)
                    data.writeInt(bytes.size)
                    data.write(bytes)
                }

                fun <T> items(values: List<T>, writeItem: T.() -> Unit) {
                    require(values.size <= MAX_ITEMS)
                    data.writeInt(values.size)
                    values.forEach { it.writeItem() }
                }

                text(signature)
                items(library.channels) {
                    // A channel without an owner entry aborts the whole write.
                    text(requireNotNull(library.channelOwners[id]))
                    text(id); text(name); text(groupID); text(streamURL); text(logoURL)
                    text(tvgID); data.writeBoolean(isLive)
                }
                items(library.movies) {
                    text(id); text(providerMovieID); text(name); text(categoryID)
                    text(streamURL); text(posterURL); text(backdropURL); text(summary)
                    text(year); text(rating); text(cast)
                }
                items(library.series) {
                    text(id); text(providerSeriesID); text(name); text(categoryID); text(coverURL)
                    text(summary); text(cast); text(releaseDate); text(rating)
                }
                items(library.groups) {
                    text(id); text(name)
                }
                data.flush()
                // This goes straight to output, bypassing the checksum stream, so the CRC does not
                // cover itself; the reader stops 8 bytes early for the same reason.
                DataOutputStream(output).writeLong(checksum.value)
                // Data reaches disk before the rename makes it visible under the real name.
                output.fd.sync()
            }
            check(pending.renameTo(file)) { "Startup cache could not be committed" }
        } finally {
            // After a successful rename this has nothing to delete; on any failure it removes the
            // partial file.
            pending.delete()
        }
    }

    @Synchronized
    fun invalidate() {
        file.delete()
    }

    /**
     * Buffered big-endian reader that never consumes more than `unread` bytes from the stream, so
     * the trailing checksum stays out of both the buffer and the running CRC.
     */
    private class LibraryInput(
        private val raw: InputStream,
        private var unread: Long
    ) {
        private val buffer = ByteArray(128 * 1024)
        private val checksum = CRC32()
        private var cursor = 0
        private var end = 0

        /**
         * Bytes left before the trailer, counting both unread stream bytes and unconsumed buffered
         * bytes; capped so it can serve as an Int bound.
         */
        fun remaining(): Int = minOf(Int.MAX_VALUE.toLong(), unread + end - cursor).toInt()

        private fun refill() {
            // An exhausted limit or an empty read raises EOFException, which read() turns into
            // null.
            if (unread <= 0 || raw.read(buffer, 0, minOf(unread, buffer.size.toLong()).toInt()).also { end = it } <= 0) {
                throw EOFException()
            }
            unread -= end
            // Only the bytes actually read are hashed, and in stream order, so this CRC lines up
            // with the one written.
            checksum.update(buffer, 0, end)
            cursor = 0
        }

        fun byte(): Int {
            if (cursor == end) refill()
            return buffer[cursor++].toInt().and(0xff)
        }

        fun number(): Int {
            // Fast path that decodes four buffered bytes in place. The first byte is left unmasked
            // because its sign lands in bit 31 anyway, so FF FF FF FF decodes to -1, the null
            // marker.
            if (end - cursor >= 4) {
                val value = (buffer[cursor].toInt() shl 24) or
                    (buffer[cursor + 1].toInt().and(0xff) shl 16) or
                    (buffer[cursor + 2].toInt().and(0xff) shl 8) or
                    buffer[cursor + 3].toInt().and(0xff)
                cursor += 4
                return value
            }
            // Operands are evaluated left to right, so the bytes combine in big-endian order even
            // across a refill.
            return (byte() shl 24) or (byte() shl 16) or (byte() shl 8) or byte()
        }

        fun skip(length: Int) {
            // Bounding by remaining() keeps a skip from running into the checksum.
            require(length >= 0 && length <= remaining())
            var left = length
            while (left > 0) {
                if (cursor == end) refill()
                val value = minOf(left, end - cursor)
                cursor += value
                left -= value
            }
        }

        fun text(): String? {
            val length = number()
            if (length == -1) return null
            // A corrupt length is rejected before any array is allocated.
            require(length in 0..minOf(MAX_TEXT_BYTES, remaining()))
            // When the whole text is already buffered it is decoded directly; otherwise it is
            // copied in chunks across refills.
            if (length <= end - cursor) {
                return String(buffer, cursor, length).also { cursor += length }
            }
            val value = ByteArray(length)
            var copied = 0
            while (copied < length) {
                if (cursor == end) refill()
                val count = minOf(length - copied, end - cursor)
                System.arraycopy(buffer, cursor, value, copied, count)
                cursor += count
                copied += count
            }
            return String(value)
        }

        fun requiredText(): String = requireNotNull(text())

        fun <T> items(readItem: () -> T): List<T> {
            val count = number()
            require(count in 0..MAX_ITEMS)
            // Initial capacity is capped so a large, corrupt count cannot pre-allocate; the count
            // is still bounded by MAX_ITEMS and by EOF.
            return buildList(minOf(count, 1024)) { repeat(count) { add(readItem()) } }
        }

        fun finish() {
            require(remaining() == 0)
            // The stream now sits just past the checked region, so this reads the big-endian
            // trailer that writeLong produced.
            require(DataInputStream(raw).readLong() == checksum.value)
            require(raw.read() == -1)
        }
    }

    private companion object {
        /**
         * read accepts versions MINIMUM_VERSION through FORMAT_VERSION and parses them all with
         * the same layout; write always stamps FORMAT_VERSION.
         */
        const val FORMAT_VERSION = 2
        const val MINIMUM_VERSION = 1
        const val MAGIC = 0x414B4931
        const val MAX_CACHE_BYTES = 512L * 1024 * 1024
        /**
         * The text and item limits are enforced both when writing and when reading.
         */
        const val MAX_TEXT_BYTES = 8 * 1024 * 1024
        const val MAX_ITEMS = 1_000_000
    }
}
