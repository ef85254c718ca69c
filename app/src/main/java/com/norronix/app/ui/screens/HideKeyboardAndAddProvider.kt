/*
 * Hides the keyboard, then reads the five field states when called and hands their values to the
 * add callback.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class HideKeyboardAndAddProvider(
    private val keyboard: SoftwareKeyboardController?,
    private val onAdd: (String, String, String, String, String) -> Unit,
    private val name: MutableState<String>,
    private val selectedKind: MutableState<String>,
    private val url: MutableState<String>,
    private val user: MutableState<String>,
    private val pass: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
        // Name, URL and user are trimmed, while the kind and password pass through as entered.
        onAdd(name.value.trim(), selectedKind.value, url.value.trim(), user.value.trim(), pass.value)
    }
}
