/*
 * Holds a provider list and a prepared library, and on each suspend invocation passes both to
 * repository.persistPreparedLibrary.
 */
package com.norronix.app

import com.norronix.app.data.PreparedTVLibrary
import com.norronix.app.data.entities.ProviderEntity

class PersistPreparedLibraryAction(
    private val vm: AkiViewModel,
    private val sources: List<ProviderEntity>,
    private val library: PreparedTVLibrary
) {
    suspend operator fun invoke() {
        vm.repository.persistPreparedLibrary(
            sources,
            library
        )
    }
}
