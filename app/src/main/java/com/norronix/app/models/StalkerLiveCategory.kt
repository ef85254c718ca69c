/*
 * Serializable live category with a required string id and name.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class StalkerLiveCategory(
    val id: String,
    val name: String,
)
