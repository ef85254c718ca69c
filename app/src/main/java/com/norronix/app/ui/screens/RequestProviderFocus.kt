/*
 * Once a provider-add error exists and verification has finished, waits one frame, then focuses
 * submit if the input is valid, or the name field otherwise.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestProviderFocus(
    providerAddError: String?,
    isVerifyingProvider: Boolean,
    valid: Boolean,
    submitFocus: FocusRequester,
    nameFocus: FocusRequester
) {
    if (providerAddError != null && !isVerifyingProvider) {
        withFrameNanos(NoOpFrameCallback)
        if (valid) submitFocus.requestFocus() else nameFocus.requestFocus()
    }
}
