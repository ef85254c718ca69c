/*
 * Fetches one channel's short EPG and records it in the shared map only if programs came back.
 */
package com.norronix.app

import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.ProgramEntry
import java.util.concurrent.ConcurrentHashMap

internal suspend fun AkiViewModel.loadShortEpg(
    channel: Channel,
    provider: ProviderEntity,
    categoryUpdates: ConcurrentHashMap<String, List<ProgramEntry>>
) {
    // For example, "p1-ch-42" yields "42"; an ID without "-ch-" is passed whole.
    val streamID = channel.id.substringAfter("-ch-")
    val programs = repository.getShortEPG(provider, streamID)
    if (programs.isNotEmpty()) categoryUpdates[channel.id] = programs
}
