/*
 * Room row for a content provider: its endpoint, source kind, optional credentials and refresh
 * time. lastRefreshedAt stays null until a value is set, and epgTimeShiftHours defaults to 0.
 */
package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "providers")
data class ProviderEntity(
    @PrimaryKey val id: String,
    val name: String,
    val sourceKind: String,
    val endpoint: String,
    val username: String? = null,
    val password: String? = null,
    val usernameHint: String? = null,
    val createdAt: Long,
    val lastRefreshedAt: Long? = null,
    val epgTimeShiftHours: Int = 0  // EPG time shift in hours
)
