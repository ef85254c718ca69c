/*
 * Room table row caching one movie, holding both its own id and the provider's movie id.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Optional metadata defaults to null, and year, rating and cast are stored as strings.
 */
@Entity(tableName = "cached_movies")
data class CachedMovieEntity(
    @PrimaryKey val id: String,
    val providerID: String,
    val providerMovieID: String,
    val name: String,
    val categoryID: String? = null,
    val streamURL: String,
    val posterURL: String? = null,
    val backdropURL: String? = null,
    val summary: String? = null,
    val year: String? = null,
    val rating: String? = null,
    val cast: String? = null
)
