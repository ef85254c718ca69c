/*
 * Maps an index to the content type computed for the item stored there.
 */
package com.norronix.app.ui.screens

import kotlin.jvm.functions.Function1

class ItemContentType3(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
