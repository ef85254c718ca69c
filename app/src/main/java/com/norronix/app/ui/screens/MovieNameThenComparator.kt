/*
 * Tie-break comparator for triples: base decides first, and on equal ratings "alien" sorts before
 * "brave".
 */
package com.norronix.app.ui.screens

import java.util.Comparator

/**
 * Falls back to ascending third (the lowercased name) only when base reports a tie (0).
 */
internal class MovieNameThenComparator<U : Comparable<U>, T : Triple<*, *, U>>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = when (val order = base.compare(a, b)) {
        0 -> compareValues(a.third, b.third)
        else -> order
    }
}
