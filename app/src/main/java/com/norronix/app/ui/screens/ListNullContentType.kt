/*
 * Ignores its argument and returns null as every item's content type.
 */
package com.norronix.app.ui.screens

internal object ListNullContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
