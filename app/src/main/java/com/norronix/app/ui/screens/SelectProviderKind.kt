/*
 * Click action that writes this option's kind into the shared selectedKind state.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectProviderKind(
    private val kind: String,
    private val selectedKind: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedKind.value = kind
    }
}
