/*
 * Holds one series record with optional details and its seasons, encodable and decodable by
 * kotlinx.serialization.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; they then become null or an empty list.
 */
@Serializable
data class Series(
    val id: String,
    val providerSeriesID: String,
    val name: String,
    val categoryID: String? = null,
    val coverURL: String? = null,
    val summary: String? = null,
    val cast: String? = null,
    val releaseDate: String? = null,
    val rating: String? = null,
    val seasons: List<Season> = emptyList()
)
