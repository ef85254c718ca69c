/*
 * Returns null as the content type for every item, whatever it is.
 */
package com.norronix.app.ui.screens

internal object NullCategoryContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
