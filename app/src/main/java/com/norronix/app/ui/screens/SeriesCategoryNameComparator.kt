/*
 * Orders series by the name that categoryNames maps their categoryID to, and sorts them by plain
 * string comparison.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Series

internal class SeriesCategoryNameComparator(private val categoryNames: Map<String, String>) :
    Comparator<Series> {
    override fun compare(a: Series, b: Series): Int {
        // An unmapped category gets this fallback, so "drama" < "zzzzz" sorts it after.
        val catA = categoryNames[a.categoryID] ?: "zzzzz"
        val catB = categoryNames[b.categoryID] ?: "zzzzz"
        // Case-sensitive, so filterSeries hands in lowercased names.
        return compareValues(
            a = catA,
            b = catB
        )
    }
}
