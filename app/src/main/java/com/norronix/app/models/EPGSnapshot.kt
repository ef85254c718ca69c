/*
 * Serializable snapshot mapping each channel key to its ProgramEntry list, empty by default.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class EPGSnapshot(
    val entriesByChannel: Map<String, List<ProgramEntry>> = emptyMap()
)
