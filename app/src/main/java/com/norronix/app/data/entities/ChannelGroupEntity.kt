/*
 * Room table row naming one channel group for a provider, keyed by id.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "channel_groups")
data class ChannelGroupEntity(
    @PrimaryKey val id: String,
    val providerID: String,
    val name: String
)
