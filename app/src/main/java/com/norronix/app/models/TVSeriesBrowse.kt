/*
 * Bundles a list of series with lists of categories and year strings, without ratings.
 */
package com.norronix.app.models

data class TVSeriesBrowse(
    val titles: List<Series>,
    val categories: List<VODCategory>,
    val years: List<String>
)
