/*
 * Toggle handler for the show-previews setting; each call writes the whole settings entity back
 * through updateSettings, based on the value current at the time of the call.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.State
import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.SettingsEntity

internal class ShowPreviewsUpdate(
    private val settings: State<SettingsEntity?>,
    private val viewModel: AkiViewModel
) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {
        // Does nothing while settings are null; otherwise saves a copy with only showPreviews
        // changed.
        settings.value?.let { viewModel.updateSettings(it.copy(showPreviews = value)) }
    }
}
