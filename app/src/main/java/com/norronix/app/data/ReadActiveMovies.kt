/*
 * Reads one snapshot of cached movies, keeping only active providers' rows.
 */
package com.norronix.app.data

import kotlinx.coroutines.flow.first

suspend fun DataRepository.readActiveMovies(active: HashSet<String>) =
    dao.getAllCachedMovies().first().filter { active.contains(it.providerID) }
