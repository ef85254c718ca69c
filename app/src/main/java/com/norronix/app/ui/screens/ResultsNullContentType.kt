/*
 * The Nothing? return type means this can only ever return null.
 */
package com.norronix.app.ui.screens

internal object ResultsNullContentType : (Any?) -> Nothing? {
    /**
     * Gives every result the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
