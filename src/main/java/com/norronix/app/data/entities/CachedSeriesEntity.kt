package com.norronix.app.data.entities

/**
 * Holds no stream URL; every field after name may be null.
 */
data class CachedSeriesEntity(
    val id: String,
    val providerID: String,
    val providerSeriesID: String,
    val name: String,
    val categoryID: String? = null,
    val coverURL: String? = null,
    val summary: String? = null,
    val cast: String? = null,
    val releaseDate: String? = null,
    val rating: String? = null
)
