/*
 * Descending order on a triple's second value; equal values return 0, which leaves ties to a
 * wrapping comparator.
 */
package com.norronix.app.ui.screens

import java.util.Comparator

/**
 * Swaps arguments so larger second values (ratings) come first, e.g. 5 before 3.
 */
internal class MovieRatingDescendingComparator<U : Comparable<U>, T : Triple<*, U, *>> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(b.second, a.second)
}
