/*
 * Room row marking a movie as favorite; the movieID key keeps one row per movie.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "movie_favorites")
data class MovieFavoriteEntity(
    @PrimaryKey val movieID: String,
    val createdAt: Long
)
