/*
 * Turns provider connection-limit details into one readable diagnostic string, or null when there
 * is nothing worth reporting. message builds the lines in a fixed order: the limit, the linked
 * devices, one explanation of who holds the connections, then a retry hint. isLimitError
 * separately spots limit failures in free-text provider errors.
 */
package com.norronix.app.models

/**
 * Provider connection limit details used to produce specific diagnostics.
 */
data class ConnectionUsageMessage(
    val limitReached: Boolean,
    val active: Int?,
    val maximum: Int?,
    val devices: List<String>,
    val unknown: Int?,
    val currentDeviceActive: Boolean = false,
) {
    fun message(failure: Boolean = false): String? {
        // Outside a failure, if only this device is active and no unknown connections are counted,
        // the method stays silent.
        if (!failure && currentDeviceActive && devices.isEmpty()) {
            if (unknown == null || unknown == 0) return null
        }

        val lines = mutableListOf<String>()
        if (limitReached) {
            // Counts are shown only when both are known and maximum is positive, which avoids
            // messages such as "3/0".
            lines += if (active != null && maximum != null && maximum > 0) {
                "Provider connection limit reached ($active/$maximum connections in use)."
            } else {
                "The provider reports that its connection limit has been reached."
            }
        }
        if (devices.isNotEmpty()) {
            lines += "Linked NorroNix devices using this provider: ${devices.joinToString(", ")}."
        }
        when {
            // Only the first matching branch adds a line, so an unknown-device count takes
            // priority over the two fallback explanations. For example, limitReached, 2/2, no
            // devices and unknown 1 gives the limit line, the unknown-device line and the retry
            // hint.
            unknown != null && unknown > 0 -> {
                lines += "$unknown connection(s) are used by an unknown device. This may be outside your linked NorroNix devices or an app that has not reported activity."
            }

            limitReached && currentDeviceActive && devices.isEmpty() -> {
                lines += "This device still has an active NorroNix session with this provider."
            }

            limitReached && devices.isEmpty() -> {
                lines += "NorroNix cannot identify which device is using the connection."
            }
        }
        if (limitReached) lines += "Stop any other playback using this provider, then choose Retry."

        // Lines are joined with spaces, and an empty list gives null.
        return lines.takeIf(List<String>::isNotEmpty)?.joinToString(" ")
    }

    companion object {
        /**
         * Case-insensitive substring match against common limit phrases.
         */
        fun isLimitError(message: String): Boolean = message.lowercase().let { value ->
            listOf(
                "connection limit",
                "too many connections",
                "maximum connections",
                "max connections",
                "already in use",
                "connections exceeded",
            ).any(value::contains)
        }
    }
}
