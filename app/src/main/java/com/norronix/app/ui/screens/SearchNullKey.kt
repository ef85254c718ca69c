/*
 * A key function that returns null for every item, including null.
 */
package com.norronix.app.ui.screens

private object SearchNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
