package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every field has a default, so SettingsEntity() is the settings of a new install. Instances
 * built without a key all share the key "default", the single row that the DAO reads.
 */
@Entity(tableName = "settings")
data class SettingsEntity(
    @PrimaryKey val key: String = "default",
    val refreshIntervalMinutes: Int = 0,
    val diagnosticsEnabled: Boolean = false,
    val logoCacheTTLSeconds: Double = 0.0,
    val epgCacheTTLSeconds: Double = 0.0,
    val epgAutoUpdateIntervalDays: Int? = null,
    val epgLastUpdatedAt: Long? = null,
    val epgLastFailureAt: Long? = null,
    val epgLastFailureMessage: String? = null,
    val channelSelectionBehaviorRaw: String? = null,
    val autoExternalPlayerFallback: Boolean = false,
    val externalPlayerPath: String? = null,
    val autoExternalPlayerFallbackFailureThreshold: Int = 0,
    val autoExternalPlayerFallbackOnlyForLikelyIncompatibleStreams: Boolean = false,
    val externalPlayerPathRulesRaw: String = "",
    val reachabilityPreflightEnabled: Boolean = false,
    val proxyURLString: String? = null,
    val customHTTPHeadersRaw: String = "",
    val lastSelectedLiveCategoryID: String? = null,
    val lastSelectedChannelID: String? = null,
    val primaryProviderID: String? = null,
    val providerHealthStatusesRaw: String? = null,
    val smartFilterActive: Boolean = false,
    val showPreviews: Boolean = false
)
