/*
 * A stateless Boolean callback that ignores its argument and does nothing.
 */
package com.norronix.app.ui.screens

internal object CredentialItemNoOpCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {}
}
