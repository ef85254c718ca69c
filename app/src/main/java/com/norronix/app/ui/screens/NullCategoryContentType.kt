package com.norronix.app.ui.screens

/**
 * Every category row reports the same null content type.
 */
internal object NullCategoryContentType : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? = null
}
