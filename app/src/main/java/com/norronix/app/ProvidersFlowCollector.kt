/*
 * Handles each emitted provider list at startup by setting restore and setup flags, merging recent
 * EPG entries per provider, and starting a network refresh only once. An empty list sets the flags
 * but skips EPG loading and the refresh.
 */
package com.norronix.app

import com.norronix.app.data.entities.ProviderEntity
import kotlinx.coroutines.flow.FlowCollector

class ProvidersFlowCollector(private val vm: AkiViewModel) : FlowCollector<List<ProviderEntity>> {

    override suspend fun emit(providers: List<ProviderEntity>) {
        vm.providersRestored = true
        vm.logStartup("providers_restored")
        // XMLTV sources always count as complete; other providers also need a lastRefreshedAt and
        // a complete catalog. An empty list gives true.
        vm.startupCacheComplete = providers.all { provider -> provider.sourceKind == "xmltv" || (provider.lastRefreshedAt != null && vm.repository.hasCompleteCatalog(provider.id)) }
        // Unlike the line above, lastRefreshedAt is ignored here; an empty list gives false.
        vm.catalogSetupRequired = providers.any { provider -> !(provider.sourceKind == "xmltv" || vm.repository.hasCompleteCatalog(provider.id)) }
        if (providers.isEmpty()) return

        vm.isEPGLoading = true
        for (provider in providers) {
            val entries = vm.repository.getRecentEPGForAllChannels(provider.id)
            vm.loadedEPGProviders.add(provider.id)
            if (entries.isNotEmpty()) {
                // A new map is assigned instead of mutating in place; entries from later providers
                // overwrite earlier ones with the same key.
                val newEpg = vm.epgEntries.toMutableMap()
                newEpg.putAll(entries)
                vm.epgEntries = newEpg
            }
        }
        vm.isEPGLoading = false

        // Later emissions reload EPG but never refresh from the network again.
        if (!vm.hasInitialSyncHappened) {
            vm.hasInitialSyncHappened = true
            vm.refreshAllFromNetwork(providers)
        }
    }
}
