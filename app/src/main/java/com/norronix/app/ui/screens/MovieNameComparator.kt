/*
 * Orders movies by lowercased name, so "alpha" sorts before "Beta" regardless of case.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Movie
import java.util.Comparator

internal class MovieNameComparator<T : Movie> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(a.name.lowercase(), b.name.lowercase())
}
