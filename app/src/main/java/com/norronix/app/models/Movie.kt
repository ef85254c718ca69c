/*
 * Represents one movie's identifiers, stream address, optional metadata and external subtitles as
 * an immutable serializable value.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, providerMovieID, name or streamURL is missing; other absent fields take
 * their defaults.
 */
@Serializable
data class Movie(
    val id: String,
    val providerMovieID: String,
    val name: String,
    val categoryID: String? = null,
    val streamURL: String,
    val posterURL: String? = null,
    val backdropURL: String? = null,
    val summary: String? = null,
    val year: String? = null,
    val genre: String? = null,
    val rating: String? = null,
    val runtime: String? = null,
    val contentRating: String? = null,
    val releaseDate: String? = null,
    val trailerURL: String? = null,
    val cast: String? = null,
    val externalSubtitles: List<ExternalSubtitleSource> = emptyList()
)
