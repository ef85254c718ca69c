/*
 * Holds one category record decoded from JSON; every field is optional and defaults to null.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Ids are JsonElement, so any JSON value decodes without a type error.
 */
@Serializable
data class XtreamCategory(
    val category_id: JsonElement? = null,
    val category_name: String? = null,
    val parent_id: JsonElement? = null
)
