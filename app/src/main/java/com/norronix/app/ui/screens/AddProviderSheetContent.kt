package com.norronix.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.ui.components.AkiTVFocusStyle

/**
 * Renders the add/edit provider sheet. All state and focus requesters come from the caller; this
 * class only sizes the sheet and passes them on.
 */
private class AddProviderSheetContent(
    private val editingProvider: ProviderEntity?,
    private val keyboard: SoftwareKeyboardController?,
    private val onDismiss: () -> Unit,
    private val closeFocus: FocusRequester,
    private val requiresCredentials: Boolean,
    private val providerAddError: String?,
    private val isVerifyingProvider: Boolean,
    private val selectedKind: MutableState<String>,
    private val nameFocus: FocusRequester,
    private val name: MutableState<String>,
    private val urlFocus: FocusRequester,
    private val finishEditing: () -> Unit,
    private val url: MutableState<String>,
    private val userFocus: FocusRequester,
    private val user: MutableState<String>,
    private val passFocus: FocusRequester,
    private val pass: MutableState<String>,
    private val showErrorDetails: MutableState<Boolean>,
    private val cancelFocus: FocusRequester,
    private val onAdd: (String, String, String, String, String) -> Unit,
    private val submitFocus: FocusRequester,
    private val valid: Boolean,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Sheet takes 68% of the available width, capped at 640dp; wide sheets use two columns
        val sheetWidth = minOf(scope.maxWidth * 0.68f, 640.dp)
        // Example: maxWidth 800dp gives 544dp, so two columns. 700dp gives 476dp, so one column.
        // 1000dp gives 680dp, capped to 640dp. The switch happens at about 736dp.
        val twoColumns = sheetWidth >= 500.dp
        // Height is capped at the smaller of the available height and 440dp. With both elevations
        // at zero, only the fill colour and the muted border outline the sheet.
        Surface(
            modifier = Modifier
                .width(sheetWidth)
                .heightIn(max = minOf(scope.maxHeight, 440.dp))
                .testTag("provider_dialog"),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF07101F),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, AkiTVFocusStyle.mutedBorder)
        ) {
            // twoColumns is the only value worked out here. Every other argument is passed through
            // unchanged, in constructor order.
            AddProviderSheetFields(
                editingProvider,
                keyboard,
                onDismiss,
                closeFocus,
                twoColumns,
                requiresCredentials,
                providerAddError,
                isVerifyingProvider,
                selectedKind,
                nameFocus,
                name,
                urlFocus,
                finishEditing,
                url,
                userFocus,
                user,
                passFocus,
                pass,
                showErrorDetails,
                cancelFocus,
                onAdd,
                submitFocus,
                valid,
            )
        }
    }
}
