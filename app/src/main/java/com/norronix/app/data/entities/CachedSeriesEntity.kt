/*
 * Room table row caching one series, keyed by id, with the provider's series id kept separately.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Unlike the movie row, it has no stream URL, and its optional fields default to null.
 */
@Entity(tableName = "cached_series")
data class CachedSeriesEntity(
    @PrimaryKey val id: String,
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
