/*
 * Holds one provider's reachability and optional connection counts, and derives capacity, issue
 * and display-label values from them.
 */
package com.norronix.app

data class ProviderConnectionStatus(
    val providerID: String,
    val providerName: String,
    val providerKind: String,
    val isReachable: Boolean,
    val activeConnections: Int? = null,
    val maxConnections: Int? = null,
    val message: String = ""
) {
    /**
     * Full only when both counts are known and max is positive: 5 of 5 is full, max 0 never is.
     */
    val isFull: Boolean
        get() = maxConnections?.takeIf { it > 0 }?.let { max ->
            activeConnections?.let { active -> active >= max } ?: false
        } ?: false

    val hasIssue: Boolean
        get() = !isReachable || isFull

    val usageLabel: String
        get() = when {
            // Known counts override both message and reachability in the label.
            activeConnections != null && maxConnections != null -> "$activeConnections / $maxConnections used"
            message.isBlank() -> if (isReachable) "Reachable" else "Issue detected"
            else -> message
        }
}
