/*
 * Every cast item shares null as its content type.
 */
package com.norronix.app.ui.screens

/**
 * Gives null for every item and never looks at its value.
 */
object MovieCastNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
