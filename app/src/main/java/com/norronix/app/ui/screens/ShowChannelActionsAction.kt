/*
 * Asks the view model to show card actions of kind "channel" for the given channel's id.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel

internal class ShowChannelActionsAction(private val viewModel: AkiViewModel, private val channel: Channel) : Function0<Unit> { override fun invoke() { viewModel.showCardActions("channel", channel.id) } }
