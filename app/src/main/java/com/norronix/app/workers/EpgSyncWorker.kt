/*
 * Runs as a background WorkManager job that refreshes cloud EPG data for the categories holding
 * favorite channels, then deletes expired EPG rows. doWork builds a repository over the database
 * DAO and loads the providers. For each provider it works out up to five favorite categories from
 * the cached channel list and calls refreshCloudEPGForCategory once per category. An exception
 * turns into a retry result, so WorkManager runs the job again later.
 */
package com.norronix.app.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.norronix.app.data.AkiDatabase
import com.norronix.app.data.DataRepository
import kotlinx.coroutines.flow.firstOrNull

class EpgSyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        android.util.Log.i("EpgSyncWorker", "Starting background EPG sync")
        try {
            val database = AkiDatabase.getDatabase(applicationContext)
            val repo = DataRepository(database.akiDao())
            
            // firstOrNull takes only the first emission of the flow, so this reads a one-time
            // snapshot; a null result becomes an empty list.
            val providers = repo.getProviders().firstOrNull() ?: emptyList()
            if (providers.isEmpty()) {
                android.util.Log.i("EpgSyncWorker", "No active providers, nothing to sync")
                // With no providers the job reports success without pruning expired EPG.
                return Result.success()
            }
            
            val deviceId = com.norronix.app.DeviceIdentityManager.getOrCreateDeviceID(applicationContext)
            
            // Refresh cloud EPG for the favorite categories of each provider
            for (provider in providers) {
                android.util.Log.i("EpgSyncWorker", "Fetching background EPG for provider=${provider.id}")
                
                // Only categories that contain the user's favorite channels are refreshed
                val favList = database.akiDao().getFavoriteChannelIDs().firstOrNull() ?: emptyList()
                val allCached = database.akiDao().getAllCachedChannels().firstOrNull() ?: emptyList()
                // Null group IDs are dropped and duplicates are merged in cached-list order, so
                // favorites in groups A, A, B, C give A, B, C; only the first five are refreshed.
                val favCategories = allCached
                    .filter { it.providerID == provider.id && favList.contains(it.id) }
                    .mapNotNull { it.groupID }
                    .distinct()
                    .take(5) // Fetch up to 5 categories
                
                val allCachedChannelsForProvider = allCached.filter { it.providerID == provider.id }.map {
                    com.norronix.app.models.Channel(it.id, it.name, it.groupID, it.streamURL, it.logoURL, it.tvgID, false)
                }
                
                for (groupID in favCategories) {
                    android.util.Log.i("EpgSyncWorker", "Refreshing cloud EPG for favorite category=$groupID")
                    val channelsInGroup = allCachedChannelsForProvider.filter { it.groupID == groupID }
                    repo.refreshCloudEPGForCategory(
                        deviceId,
                        provider,
                        groupID,
                        channelsInGroup
                    )
                }
            }
            
            // Prune old expired EPG items
            val currentTime = System.currentTimeMillis() / 1000
            // Time is in seconds here. Pruning runs only if every category refresh finished,
            // because an exception jumps straight to the catch.
            database.akiDao().clearExpiredEPG(currentTime)
            
            android.util.Log.i("EpgSyncWorker", "Background EPG sync completed successfully")
            return Result.success()
        } catch (e: Exception) {
            android.util.Log.e("EpgSyncWorker", "Background EPG sync failed", e)
            return Result.retry()
        }
    }
}
