/*
 * Bundles channel, movie and series lists, each with its own groups, into one serializable catalog
 * value.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so input missing a field still decodes.
 */
@Serializable
data class CatalogSnapshot(
    val groups: List<ChannelGroup> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val movieCategories: List<ChannelGroup> = emptyList(),
    val movies: List<Movie> = emptyList(),
    val seriesCategories: List<ChannelGroup> = emptyList(),
    val series: List<Series> = emptyList(),
)
