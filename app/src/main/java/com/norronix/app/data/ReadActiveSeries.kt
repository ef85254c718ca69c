/*
 * Reads one snapshot of cached series, keeping only active providers' rows.
 */
package com.norronix.app.data

import kotlinx.coroutines.flow.first

suspend fun DataRepository.readActiveSeries(active: HashSet<String>) =
    dao.getAllCachedSeries().first().filter { active.contains(it.providerID) }
