/*
 * Holds reachability, a message and optional active and maximum connection counts.
 */
package com.norronix.app.data

data class ProviderConnectionCheckResult(
    val isReachable: Boolean,
    val activeConnections: Int? = null,
    val maxConnections: Int? = null,
    val message: String
)
