/*
 * A stateless Long callback that discards its value and does nothing.
 */
package com.norronix.app.ui.screens

internal object InsightsIgnoreLongCallback : (Long) -> Unit {
    override fun invoke(value: Long) {}
}
