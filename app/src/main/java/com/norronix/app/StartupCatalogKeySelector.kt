/*
 * A function object that maps a (key, providers) pair to its key string and drops the providers.
 */
package com.norronix.app

import com.norronix.app.data.entities.ProviderEntity

/**
 * Keeps only the key and discards the provider list.
 */
object StartupCatalogKeySelector : (Pair<String, List<ProviderEntity>>) -> String {
    override fun invoke(value: Pair<String, List<ProviderEntity>>): String {
        return value.first
    }
}
