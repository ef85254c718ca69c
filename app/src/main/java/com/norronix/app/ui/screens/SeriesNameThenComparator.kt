/*
 * Keeps the base order and breaks its ties by name, ignoring case.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Series

internal class SeriesNameThenComparator(private val base: Comparator<Series>) : Comparator<Series> {
    override fun compare(a: Series, b: Series): Int {
        val cmp = base.compare(a, b)
        if (cmp != 0) return cmp
        // Lowercasing makes "Beta" against "alpha" compare "beta" with "alpha", which gives a
        // positive result.
        val nameA = a.name.lowercase()
        val nameB = b.name.lowercase()
        return compareValues(
            a = nameA,
            b = nameB
        )
    }
}
