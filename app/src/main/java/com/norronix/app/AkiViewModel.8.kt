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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AkiViewModel(application: Application) : AndroidViewModel(application) {

    internal val repository = DataRepository(application)
    // State management
    var providerAddError: String? by mutableStateOf(null)
    var isVerifyingProvider by mutableStateOf(false)
    private var verificationOwnsCatalogLoading = false
    private var providerVerificationJob: Job? = null
    private var providerVerificationGeneration = 0L

    fun refreshProvider(provider: ProviderEntity) {
        viewModelScope.launch {
            // The check runs when the coroutine starts on the main thread, so a second call while
            // a refresh or verification holds isLoading does nothing.
            if (isLoading) return@launch
            Log.i("AkiCatalog", "UI refresh requested provider=${provider.id} name=${provider.name} kind=${provider.sourceKind}")
            isLoading = true
            catalogDownloadError = null
            providerRefreshMessageID = provider.id
            providerRefreshMessage = null
            try {
                Log.i("AkiCatalog", "Detecting EPG offset provider=${provider.id}")
                val detectedShift = repository.detectProviderEpgOffset(provider.id)
                // A detected offset is saved only when this provider's shift is still 0, so a
                // nonzero shift already set is kept.
                if (detectedShift != 0 && provider.epgTimeShiftHours == 0) {
                    repository.updateProviderEpgOffset(provider.id, detectedShift)
                }
                Log.i("AkiCatalog", "Starting repository refresh provider=${provider.id}")
                val snapshot = repository.refreshProvider(provider)
                // A null snapshot counts as a failed full download, and the cache is not synced.
                if (snapshot == null) {
                    providerRefreshMessage = "Full catalog download failed. Check the source connection and retry."
                    catalogDownloadError = providerRefreshMessage
                } else {
                    Log.i("AkiCatalog", "Repository refresh complete provider=${provider.id} groups=${snapshot.groups.size} channels=${snapshot.channels.size} movies=${snapshot.movies.size} series=${snapshot.series.size}")
                    syncFromCache()
                    providerRefreshMessage = "Catalog refreshed."
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                providerRefreshMessage = "Refresh failed. Check the source connection and retry."
                catalogDownloadError = "Catalog download incomplete. Retry the source refresh in Sources."
                Log.e("AkiViewModel", "Provider refresh failed for ${provider.name}", e)
            } finally {
                // Setup stays required while any non-XMLTV source lacks a complete catalog.
                catalogSetupRequired = providers.value.any { candidate ->
                    candidate.sourceKind != "xmltv" && !repository.hasCompleteCatalog(candidate.id)
                }
                // Cleared in finally, so a failed or cancelled refresh never blocks later
                // refreshes.
                isLoading = false
                syncWatchlist()
                Log.i("AkiCatalog", "UI refresh finished provider=${provider.id}")
            }
        }
    }

    fun cancelProviderVerification() {
        providerVerificationGeneration += 1L
        providerVerificationJob?.cancel()
        providerVerificationJob = null
        isVerifyingProvider = false
        // isLoading is cleared only if verification set it, so an unrelated refresh keeps its
        // flag.
        if (verificationOwnsCatalogLoading) isLoading = false
        verificationOwnsCatalogLoading = false
        providerAddError = null
    }

}
