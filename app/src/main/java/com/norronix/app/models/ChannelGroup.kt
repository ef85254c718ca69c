/*
 * Serializable record pairing an id with a name; both fields are required and have no defaults.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class ChannelGroup(
    val id: String,
    val name: String
)
