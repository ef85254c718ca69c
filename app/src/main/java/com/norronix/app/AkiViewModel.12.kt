package com.norronix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.DataRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// This file shows one part of the AkiViewModel class. This part holds the cloud sync
// trigger, which runs the sync under a mutex, refreshes providers and catalogs, pushes
// and pulls history, and schedules a retry when the sync fails. The class also uses these
// members declared in other parts:
//   val isPremium: Boolean
//   fun refreshAllFromNetwork(providerList: List<ProviderEntity>): Job?
//   val cloudSyncMessage: String?
//   fun syncWatchlist()
//   fun setLicenseActionMessage(s: String?)
//   fun setCloudSyncMessage(s: String?)
//   val providers: StateFlow<List<ProviderEntity>>
class AkiViewModel(application: Application) : AndroidViewModel(application) {
    private var cloudRetryJob: Job? = null
    private var cloudSyncJob: Job? = null
    private var pendingCloudSync = false
    internal val repository: DataRepository
    internal val savedVodPositions: MutableMap<String, Long>
    private val cloudSyncMutex: Mutex

    fun triggerCloudSync() {
        syncWatchlist()
        if (!isPremium) return

        // Set before the active-job check so that a sync already running sees the flag and loops
        // again instead of a second job starting.
        pendingCloudSync = true
        if (cloudSyncJob?.isActive == true) return

        cloudSyncJob = viewModelScope.launch {
            cloudSyncMutex.lock()
            try {
                // Repeat while another sync was requested during the current run
                do {
                    // Cleared at the start of each pass, so only requests made during this pass
                    // cause another one.
                    pendingCloudSync = false
                    if (!isPremium) break
                    val deviceId = DeviceIdentityManager.getOrCreateDeviceID(getApplication())
                    val providerChanged = repository.pullProvidersFromCloud(deviceId)
                    val providerList = repository.providers.first()
                    val catalogsReady = providerList.all { it.sourceKind == "xmltv" || repository.hasCompleteCatalog(it.id) }
                    if (providerChanged || !catalogsReady) {
                        refreshAllFromNetwork(providerList)?.join()
                        // One more refresh pass if some catalogs are still incomplete
                        if (!providerList.all { it.sourceKind == "xmltv" || repository.hasCompleteCatalog(it.id) }) {
                            refreshAllFromNetwork(providerList)?.join()
                        }
                        // A failed check throws IllegalStateException, which the catch below turns
                        // into a scheduled retry, and history is not synced.
                        check(providerList.all { it.sourceKind == "xmltv" || repository.hasCompleteCatalog(it.id) }) { "Shared library preparation is incomplete" }
                    }
                    // Premium status is read again after the network refresh, before any history
                    // is pulled or pushed.
                    if (!isPremium) break
                    repository.pullHistoryFromCloud(deviceId)
                    savedVodPositions.clear()
                    repository.pushHistoryToCloud(deviceId)
                    repository.pushProvidersToCloud(deviceId)
                    setCloudSyncMessage(null)
                    cloudRetryJob?.cancel()
                } while (pendingCloudSync)
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope is not treated as a sync failure and
                // schedules no retry.
                throw error
            } catch (error: Exception) {
                setCloudSyncMessage("Cloud sync unavailable. Your library and playback progress are saved on this TV. Retrying shortly.")
                setLicenseActionMessage(cloudSyncMessage)
                pendingCloudSync = true
                cloudRetryJob?.cancel()
                cloudRetryJob = viewModelScope.launch {
                    // Waits 30 seconds. By then this job has ended, so triggerCloudSync can launch
                    // a new one.
                    delay(30_000L)
                    triggerCloudSync()
                }
            } finally {
                cloudSyncMutex.unlock()
            }
        }
    }

}
