/*
 * Reads one snapshot of cached groups, keeping only active providers' rows.
 */
package com.norronix.app.data

import kotlinx.coroutines.flow.first

suspend fun DataRepository.readActiveGroups(active: HashSet<String>) =
    dao.getAllCachedGroups().first().filter { active.contains(it.providerID) }
