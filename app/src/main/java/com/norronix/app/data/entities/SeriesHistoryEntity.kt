package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The legacy series history ids that AkiDao scopes to their provider.
 */
@Entity(tableName = "series_history")
data class SeriesHistoryEntity(
    @PrimaryKey val seriesID: String
)
