/*
 * Turns an (index, item) key function into an index-only one by looking the item up.
 */
package com.norronix.app.ui.screens

import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function1

class IndexedItemKey1(
    private val key: Function2<Int, Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(index, items[index])
}
