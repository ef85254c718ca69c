/*
 * A key selector that returns null for every item; it is private to this file.
 */
package com.norronix.app.ui.screens

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
