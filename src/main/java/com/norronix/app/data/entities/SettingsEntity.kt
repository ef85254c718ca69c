package com.norronix.app.data.entities

/**
 * Only key has a default, so every other field must be passed, nullable ones included. Instances
 * built without a key all share the key "default".
 */
data class SettingsEntity(
    val key: String = "default",
    val refreshIntervalMinutes: Int,
    val diagnosticsEnabled: Boolean,
    val logoCacheTTLSeconds: Double,
    val epgCacheTTLSeconds: Double,
    val epgAutoUpdateIntervalDays: Int?,
    val epgLastUpdatedAt: Long?,
    val epgLastFailureAt: Long?,
    val epgLastFailureMessage: String?,
    val channelSelectionBehaviorRaw: String?,
    val autoExternalPlayerFallback: Boolean,
    val externalPlayerPath: String?,
    val autoExternalPlayerFallbackFailureThreshold: Int,
    val autoExternalPlayerFallbackOnlyForLikelyIncompatibleStreams: Boolean,
    val externalPlayerPathRulesRaw: String,
    val reachabilityPreflightEnabled: Boolean,
    val proxyURLString: String?,
    val customHTTPHeadersRaw: String,
    val lastSelectedLiveCategoryID: String?,
    val lastSelectedChannelID: String?,
    val primaryProviderID: String?,
    val providerHealthStatusesRaw: String?
)
