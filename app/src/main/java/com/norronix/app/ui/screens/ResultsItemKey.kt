/*
 * Turns a per-item key function into an index-based one by looking each index up in the captured
 * list.
 */
package com.norronix.app.ui.screens

internal class ResultsItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
