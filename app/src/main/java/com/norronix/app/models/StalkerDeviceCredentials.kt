/*
 * Serializable device credentials where only macAddress is required; every other field defaults to
 * null and may be omitted.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class StalkerDeviceCredentials(
    val macAddress: String,
    val serialNumber: String? = null,
    val deviceID: String? = null,
    val deviceID2: String? = null,
    val login: String? = null,
    val password: String? = null,
)
