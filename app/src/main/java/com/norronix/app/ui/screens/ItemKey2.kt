/*
 * Returns the key computed for the item found at the given index.
 */
package com.norronix.app.ui.screens

import kotlin.jvm.functions.Function1

class ItemKey2(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
