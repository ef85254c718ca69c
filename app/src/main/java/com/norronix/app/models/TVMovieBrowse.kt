/*
 * Bundles a list of movies with lists of categories, year strings and rating strings.
 */
package com.norronix.app.models

data class TVMovieBrowse(
    val titles: List<Movie>,
    val categories: List<VODCategory>,
    val years: List<String>,
    val ratings: List<String>
)
