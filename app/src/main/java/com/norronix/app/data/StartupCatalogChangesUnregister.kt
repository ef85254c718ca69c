/*
 * Invoking this object detaches the given change listener from the repository's catalogState.
 */
package com.norronix.app.data

import android.content.SharedPreferences

internal class StartupCatalogChangesUnregister(
    private val repository: DataRepository,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : () -> Unit {
    override fun invoke() {
        // The ?. call skips unregistering while catalogState is null.
        repository.catalogState?.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
