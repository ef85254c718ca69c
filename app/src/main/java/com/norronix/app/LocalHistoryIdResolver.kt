/*
 * Wraps repository.localHistoryID as a two-argument function, binding the provider list so callers
 * pass only id and content type.
 */
package com.norronix.app

import com.norronix.app.data.entities.ProviderEntity

class LocalHistoryIdResolver(
    private val vm: AkiViewModel,
    private val sources: List<ProviderEntity>
) : (String, String?) -> String {
    override fun invoke(id: String, contentType: String?): String {
        return vm.repository.localHistoryID(
            id,
            contentType,
            sources
        )
    }
}
