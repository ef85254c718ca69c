/*
 * Keys a channel by its id, whatever its list index.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Channel

internal object ChannelIdKeySelector : Function2<Int, Channel, Any> { override fun invoke(index: Int, ch: Channel): Any = ch.id }
