package com.norronix.app.data.entities

/**
 * Equality and hashCode compare all three fields, not id alone.
 */
data class ChannelGroupEntity(
    val id: String,
    val providerID: String,
    val name: String
)
