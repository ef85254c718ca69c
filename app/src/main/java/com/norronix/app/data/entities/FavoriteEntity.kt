/*
 * Room row marking a channel as favorite; the channelID key allows one row per channel.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val channelID: String,
    val createdAt: Long
)
