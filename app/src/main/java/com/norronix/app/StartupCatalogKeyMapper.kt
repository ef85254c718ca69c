package com.norronix.app

import com.norronix.app.data.entities.ProviderEntity

class StartupCatalogKeyMapper(
    private val vm: AkiViewModel
) : suspend (List<ProviderEntity>, Unit) -> Pair<String, List<ProviderEntity>> {
    /**
     * The previous value is ignored. Each emission pairs the providers with their key.
     */
    override suspend fun invoke(
        providers: List<ProviderEntity>,
        previous: Unit
    ): Pair<String, List<ProviderEntity>> {
        return vm.repository.startupCatalogKey(providers) to providers
    }
}
