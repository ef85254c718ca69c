package com.norronix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.DataRepository
import com.norronix.app.data.entities.ProviderEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AkiViewModel(
    application: Application,
    private val repository: DataRepository
) : AndroidViewModel(application) {
    private var providerVerificationJob: Job? = null
    private var providerVerificationGeneration = 0L
    private var verificationOwnsCatalogLoading = false

    fun updateProviderAndRefresh(provider: ProviderEntity, onSuccess: () -> Unit) {
        if (isVerifyingProvider) return
        // isLoading is shared with catalog refreshes, so starting while one runs would let either
        // run clear the other's flag.
        if (isLoading) {
            providerAddError = "A catalog refresh is running. Wait for it to finish, then retry."
            return
        }
        // Each run takes a new generation number, and the finally block checks it. A run that ends
        // after a newer one has started leaves the newer run's flags alone.
        val generation = providerVerificationGeneration + 1
        providerVerificationGeneration = generation
        providerAddError = null
        isVerifyingProvider = true
        verificationOwnsCatalogLoading = true
        isLoading = true
        providerVerificationJob = viewModelScope.launch {
            try {
                val okSource = repository.verifyProvider(
                    provider.sourceKind,
                    provider.endpoint,
                    provider.username,
                    provider.password
                )
                // Stops here if the job was cancelled during verification, so a cancelled run
                // neither reports an error nor saves the provider.
                coroutineContext.ensureActive()
                if (!okSource) {
                    providerAddError = "Unable to verify this source. Check the credentials and URL, then retry."
                    return@launch
                }

                repository.updateProvider(provider)
                val updatedCatalog = repository.refreshProvider(provider)
                if (updatedCatalog != null) syncFromCache()
                if (selectedProvider?.id == provider.id) selectedProvider = provider
                // A null refresh counts as a failure except for "xmltv" sources, which still go on
                // to the connection check.
                if (updatedCatalog == null && provider.sourceKind != "xmltv") {
                    providerAddError =
                        "Provider saved, but its catalog could not be refreshed. Check the connection and retry."
                    return@launch
                }

                checkAllConnections(listOf(provider), true)
                triggerCloudSync()
                onSuccess()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                providerAddError = "Unable to update the source. Check your connection and try again."
            } finally {
                // Only the most recent verification run resets the shared state.
                if (generation == providerVerificationGeneration) {
                    isLoading = false
                    syncWatchlist()
                    isVerifyingProvider = false
                    verificationOwnsCatalogLoading = false
                    providerVerificationJob = null
                }
            }
        }
    }

    fun addMockProvider() {
        viewModelScope.launch {
            repository.saveProvider("Test Provider", "xtream", "http://example.com", "user", "pass")
        }
    }

    fun deleteProvider(provider: ProviderEntity) {
        viewModelScope.launch {
            repository.deleteProvider(provider.id)
        }
    }

    fun updateEPGOffset(providerID: String, hours: Int) {
        viewModelScope.launch {
            repository.updateProviderEpgOffset(providerID, hours)
        }
    }

    fun updatePrimaryEPGOffset(hours: Int) {
        viewModelScope.launch {
            // With no primary provider set, the offset change is dropped.
            val id = repository.getSettings().first()?.primaryProviderID ?: return@launch
            repository.updateProviderEpgOffset(id, hours)
        }
    }
}
