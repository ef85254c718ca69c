package com.norronix.app

import androidx.lifecycle.viewModelScope
import com.norronix.app.data.entities.ProviderEntity
import kotlinx.coroutines.launch

private suspend fun AkiViewModel.loadAndApplyLibrary(providerPair: Pair<String, List<ProviderEntity>>) {
    val providers = providerPair.second
    val freshLibrary = repository.loadPreparedLibrary(providers, false)
    applyPreparedLibrary(freshLibrary)

    // Browsing runs in its own coroutine, so this function returns as soon as the library is
    // applied.
    viewModelScope.launch {
        browsePreparedLibrary(providers, freshLibrary)
    }
}
