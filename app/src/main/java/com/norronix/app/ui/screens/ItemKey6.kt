/*
 * Maps an index to the key computed from the item stored there.
 */
package com.norronix.app.ui.screens

import kotlin.jvm.functions.Function1

class ItemKey6(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
