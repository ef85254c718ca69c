/*
 * Room table row for one cached channel, keyed by a unique id.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only id is unique; providerID and groupID are plain strings with no declared foreign keys.
 */
@Entity(tableName = "cached_channels")
data class CachedChannelEntity(
    @PrimaryKey val id: String,
    val providerID: String,
    val name: String,
    val groupID: String? = null,
    val streamURL: String,
    val logoURL: String? = null,
    val tvgID: String? = null
)
