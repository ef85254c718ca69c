package com.norronix.app.models

import kotlinx.serialization.Serializable

// StalkerToken models
@Serializable data class StalkerTokenResponse(
    val js: StalkerTokenJs?=null,
    val url: String?=null
)
