/*
 * Click action that selects the given channel in the view model and then runs onClose.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel

internal class SelectChannelAction(private val viewModel: AkiViewModel, private val channel: Channel, private val onClose: () -> Unit) : Function0<Unit> { override fun invoke() { viewModel.selectChannel(channel); onClose() } }
