package com.norronix.app.ui.screens

internal object ResultsNullKey : (Any?) -> Nothing? {
    /**
     * Gives every item a null key, so results are keyed by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
