/*
 * Gives every item a null content type, ignoring the item entirely.
 */
package com.norronix.app.ui.screens

internal object NullGuideContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
