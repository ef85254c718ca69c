package com.norronix.app

import com.norronix.app.data.entities.ProviderEntity

class StartupCatalogKeyMapper(
    private val vm: AkiViewModel
) : suspend (List<ProviderEntity>, Unit) -> Pair<String, List<ProviderEntity>> {
    /**
     * The catalog change carries no value. Each emission pairs the providers with their key.
     */
    override suspend fun invoke(
        providers: List<ProviderEntity>,
        catalogChange: Unit
    ): Pair<String, List<ProviderEntity>> {
        return vm.repository.startupCatalogKey(providers) to providers
    }
}
