/*
 * Serializable season record grouping its episodes under a number and title.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class Season(
    val id: String,
    val seasonNumber: Int,
    val title: String,
    val episodes: List<Episode>
)
