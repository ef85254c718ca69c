package com.norronix.app

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.DataRepository
import com.norronix.app.data.entities.ProviderEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AkiViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DataRepository(application)
    val providers: StateFlow<List<ProviderEntity>> = repository.getProviders()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    var providerRefreshMessage: String? by mutableStateOf(null)
        private set
    var providerRefreshMessageID: String? by mutableStateOf(null)
        private set

    private var startupCacheComplete = false
    private var catalogRefreshJob: Job? = null
    private val loadedEPGProviders = mutableSetOf<String>()

    private suspend fun syncFromCache() {
        val prov = repository.getProviders().first()
        val library = repository.loadPreparedLibrary(prov)
        applyPreparedLibrary(library)
    }

    private fun refreshAllFromNetwork(providerList: List<ProviderEntity>): Job {
        // Only one refresh runs at a time; a call made while the previous job is still active gets
        // that same job back instead of starting a second download.
        catalogRefreshJob?.takeIf { it.isActive }?.let { return it }
        val job = viewModelScope.launch {
            catalogDownloadError = null
            // Sources of kind "xmltv" never set loading on their own. Only another kind that was
            // never refreshed or has an incomplete catalog does.
            isLoading = providerList.any { provider ->
                provider.sourceKind != "xmltv" &&
                    !(provider.lastRefreshedAt != null && repository.hasCompleteCatalog(provider.id))
            }
            startupCacheComplete = !isLoading
            logStartup(if (isLoading) "catalog_download_needed" else "complete_cache_network_skipped")
            if (!isLoading) {
                catalogSetupRequired = false
                return@launch
            }
            EPGLoading = true
            try {
                syncFromCache()
                // Each provider has its own try, so one failure records the error and the loop
                // moves on to the rest.
                providerList.forEach { provider ->
                    try {
                        // Download when the provider was never refreshed or its stored catalog is incomplete
                        val requiresDownload = channels.isEmpty() && movies.isEmpty() && series.isEmpty() &&
                            provider.lastRefreshedAt == null ||
                            provider.lastRefreshedAt == null ||
                            !repository.hasCompleteCatalog(provider.id)

                        if (requiresDownload) {
                            val detectedOffset = repository.detectProviderEpgOffset(provider.id)
                            // A detected offset is stored only when the provider's shift is still
                            // 0, so a nonzero shift that is already set is kept.
                            if (detectedOffset != 0 && provider.epgTimeShiftHours == 0) {
                                repository.updateProviderEpgOffset(provider.id, detectedOffset)
                            }
                            val refreshed = repository.refreshProvider(provider)
                            if (refreshed == null && provider.sourceKind != "xmltv") {
                                catalogDownloadError = "Catalog download incomplete. Retry the source refresh in Sources."
                            }
                        } else {
                            android.util.Log.i("AkiStartup", "Provider ${provider.name} catalog information loaded directly from local storage. Skipping network fetch.")
                        }
                    } catch (error: Exception) {
                        catalogDownloadError = "Catalog download incomplete. Retry the source refresh in Sources."
                        Log.e("AkiViewModel", "Provider refresh failed for ${provider.name}", error)
                    }
                }
                // Reload after downloads so refreshed catalogs replace the cached copy applied
                // earlier.
                syncFromCache()
                providerList.forEach { provider ->
                    val entries = repository.getRecentEPGForAllChannels(provider.id)
                    // The provider is marked loaded even when no entries come back.
                    loadedEPGProviders += provider.id
                    if (entries.isNotEmpty()) epgEntries = epgEntries.toMutableMap().apply { putAll(entries) }
                }
            } finally {
                EPGLoading = false
                // This is rechecked against the current providers.value, not the list passed in,
                // and runs even when the job fails or is cancelled.
                catalogSetupRequired = providers.value.any { provider ->
                    provider.sourceKind != "xmltv" && !repository.hasCompleteCatalog(provider.id)
                }
                isLoading = false
                syncWatchlist()
            }
        }
        catalogRefreshJob = job
        return job
    }

}
