/*
 * A no-op callback for Long values, for places where a handler is required.
 */
package com.norronix.app.ui.screens

internal object IgnoreLongValue : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
