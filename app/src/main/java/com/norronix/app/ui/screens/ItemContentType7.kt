/*
 * Returns the content type computed for the item found at the given index.
 */
package com.norronix.app.ui.screens

import kotlin.jvm.functions.Function1

class ItemContentType7(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
