/*
 * Room row for one guide program of a channel and provider; createdAt defaults to the milliseconds
 * when the object is built, not when it is inserted.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "epg_programs")
data class EPGProgramEntity(
    @PrimaryKey val id: String,
    val channelID: String,
    val title: String,
    val summary: String?,
    val startEpoch: Long,
    val endEpoch: Long,
    val providerID: String,
    val cast: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
