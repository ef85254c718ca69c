/*
 * A shared do-nothing action for callbacks that must be supplied.
 */
package com.norronix.app.ui.screens

/**
 * A no-op () -> Unit. Invoking it does nothing and returns Unit.
 */
internal object NoOpTextFieldAction : () -> Unit {
    override fun invoke() = Unit
}
