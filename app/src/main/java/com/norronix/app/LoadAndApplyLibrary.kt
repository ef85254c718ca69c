package com.norronix.app

import androidx.lifecycle.viewModelScope
import com.norronix.app.data.entities.ProviderEntity
import kotlinx.coroutines.launch

internal suspend fun AkiViewModel.loadAndApplyLibrary(providerPair: Pair<String, List<ProviderEntity>>) {
    val providers = providerPair.second
    val freshLibrary = repository.loadPreparedLibrary(providers, false)
    applyPreparedLibrary(freshLibrary)

    // The startup cache is written in its own coroutine, so this function returns as soon as the
    // library is applied.
    viewModelScope.launch {
        PersistPreparedLibraryAction(this@loadAndApplyLibrary, providers, freshLibrary)()
    }
}
