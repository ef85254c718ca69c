package com.norronix.app.ui.screens

import com.norronix.app.models.Series

/**
 * Orders by category name only, so series in one category compare equal.
 */
private class SeriesCategoryNameComparator(private val categoryNames: Map<String, String>) :
    Comparator<Series> {
    override fun compare(a: Series, b: Series): Int {
        // Series without a known category sort under an empty name
        val catA = categoryNames[a.categoryID] ?: ""
        val catB = categoryNames[b.categoryID] ?: ""
        // Case-sensitive, so "Zed" sorts before "anime".
        return compareValues(
            a = catA,
            b = catB
        )
    }
}
