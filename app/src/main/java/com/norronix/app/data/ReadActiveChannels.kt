/*
 * Reads one snapshot of cached channels, keeping only active providers' rows.
 */
package com.norronix.app.data

import kotlinx.coroutines.flow.first

suspend fun DataRepository.readActiveChannels(active: HashSet<String>) =
    dao.getAllCachedChannels().first().filter { active.contains(it.providerID) }
