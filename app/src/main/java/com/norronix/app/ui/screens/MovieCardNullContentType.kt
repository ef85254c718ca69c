/*
 * Every card shares the same null content type, so any card slot can be reused for any other.
 */
package com.norronix.app.ui.screens

/**
 * Gives null for every item and never looks at its value.
 */
object MovieCardNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
