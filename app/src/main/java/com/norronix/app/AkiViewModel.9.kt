package com.norronix.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.DataRepository
import com.norronix.app.data.entities.ProviderEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// This file shows one part of the AkiViewModel class: provider sources, how a new source is
// verified, saved and its catalog loaded, and how an existing source is updated.
// Members of the class used here but declared in other parts:
//   var isCatalogSetupRequired: Boolean
//   var isLoading: Boolean
//   val isPremium: Boolean
//   var showPaywall: Boolean
//   fun checkAllConnections(list: List<ProviderEntity>, value: Boolean, value1: Boolean = ...)
//   suspend fun syncFromCache()
//   var isVerifyingProvider: Boolean
//   fun triggerCloudSync()
//   var catalogDownloadError: String?
//   var providerAddError: String?
class AkiViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: DataRepository = (application as NorroNixApplication).repository
    val providers: StateFlow<List<ProviderEntity>> = repository.providers.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private var hasInitialSyncHappened = false
    private var providerVerificationJob: Job? = null
    private var providerVerificationGeneration: Long = 0L
    private var verificationOwnsCatalogLoading = false

    fun addProvider(name: String, kind: String, endpoint: String, user: String?, pass: String?, onSuccess: () -> Unit) {
        // A repeat call while a verification runs is ignored.
        if (isVerifyingProvider) return
        if (isLoading) {
            providerAddError = "A catalog refresh is running. Wait for it to finish, then retry."
            return
        }
        val generation = ++providerVerificationGeneration
        providerAddError = null
        isVerifyingProvider = true
        providerVerificationJob = viewModelScope.launch {
            try {
                val verified = repository.verifyProvider(kind, endpoint, user, pass)
                // If cancelled while verifying, stop here so nothing is saved.
                ensureActive()
                if (!verified) {
                    providerAddError = "Unable to verify this source. Check the credentials and URL, then retry."
                    return@launch
                }

                hasInitialSyncHappened = true
                val newProvider = repository.saveProvider(name, kind, endpoint, user, pass)
                verificationOwnsCatalogLoading = true
                isCatalogSetupRequired = kind != "xmltv"
                isLoading = true
                val snapshot = repository.refreshProvider(newProvider)
                // A null snapshot counts as failure only for non-xmltv sources, which need a full
                // catalog.
                if (snapshot == null && kind != "xmltv") {
                    providerAddError = "Source saved, but the full catalog download failed. Retry from Sources."
                    catalogDownloadError = providerAddError
                    return@launch
                }

                syncFromCache()
                // Recomputed over every source after the cache sync, not just the new one.
                isCatalogSetupRequired = providers.value.any { provider ->
                    provider.sourceKind != "xmltv" && !repository.hasCompleteCatalog(provider.id)
                }
                checkAllConnections(listOf(newProvider), true)
                triggerCloudSync()
                onSuccess()
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                providerAddError = "Unable to connect the source. Check your connection and try again."
            } finally {
                // Only the latest call resets the shared flags, so a superseded job finishing late
                // cannot clear state that belongs to a newer one.
                if (generation == providerVerificationGeneration) {
                    // isLoading is cleared only if this job set it; a failure before the catalog
                    // load leaves another owner's loading state alone.
                    if (verificationOwnsCatalogLoading) isLoading = false
                    verificationOwnsCatalogLoading = false
                    isVerifyingProvider = false
                    providerVerificationJob = null
                }
            }
        }
    }

    fun tryAddProvider(onAllowed: () -> Unit) {
        // This can be the initial empty list before the first emission, which would let the
        // paywall check pass.
        val currentList = providers.value
        // Without premium, only the first source is allowed.
        if (!isPremium && currentList.isNotEmpty()) showPaywall = true else onAllowed()
    }

    fun updateProvider(provider: ProviderEntity) { viewModelScope.launch { repository.updateProvider(provider) } }

}
