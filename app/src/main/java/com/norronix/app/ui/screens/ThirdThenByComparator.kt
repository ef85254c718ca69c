package com.norronix.app.ui.screens

import java.util.Comparator

/**
 * Falls back to ascending third only when thenBy reports a tie (0).
 */
internal class ThirdThenByComparator<U : Comparable<U>, T : Triple<*, *, U>>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = when (val order = thenBy.compare(a, b)) {
        0 -> compareValues(a.third, b.third)
        else -> order
    }
}
