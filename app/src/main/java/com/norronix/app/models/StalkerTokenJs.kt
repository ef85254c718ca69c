/*
 * Serializable token and cmd pair; either field may be missing, and then defaults to null.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class StalkerTokenJs(
    val token: String? = null,
    val cmd: String? = null
)
