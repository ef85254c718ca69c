/*
 * Room row marking a series as favorite; the seriesID key keeps one row per series.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "series_favorites")
data class SeriesFavoriteEntity(
    @PrimaryKey val seriesID: String,
    val createdAt: Long
)
