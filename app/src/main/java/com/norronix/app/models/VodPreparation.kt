/*
 * Holds one video preparation's request number, title, optional artwork and error.
 */
package com.norronix.app.models

data class VodPreparation(
    val request: Long,
    val title: String,
    val artwork: String?,
    val error: String? = null
)
