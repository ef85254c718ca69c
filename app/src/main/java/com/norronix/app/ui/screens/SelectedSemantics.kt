/*
 * Semantics block that marks a node as selected for accessibility services exactly when isActive
 * is true.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected

internal class SelectedSemantics(private val isActive: Boolean) : Function1<SemanticsPropertyReceiver, Unit> { override fun invoke(receiver: SemanticsPropertyReceiver) { receiver.selected = isActive } }
