/*
 * A stateless Long callback whose invoke ignores its value entirely.
 */
package com.norronix.app.ui.screens

internal object DetailsIgnoreLongCallback : (Long) -> Unit {
    override fun invoke(value: Long) {}
}
