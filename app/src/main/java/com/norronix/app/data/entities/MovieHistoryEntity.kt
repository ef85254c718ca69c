package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The legacy movie history ids that AkiDao scopes to their provider.
 */
@Entity(tableName = "movie_history")
data class MovieHistoryEntity(
    @PrimaryKey val movieID: String
)
