package com.norronix.app.ui.screens

// Content type used when none is given: every item has a null type.
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Ignores the item entirely, so a null item is also accepted.
     */
    override fun invoke(item: Any?): Any? = null
}
