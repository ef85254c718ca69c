/*
 * Returns each provider's id for use as a lazy list item key.
 */
package com.norronix.app.ui.screens

import com.norronix.app.data.entities.ProviderEntity

internal object ProviderIdKey : (ProviderEntity) -> Any {
    override fun invoke(provider: ProviderEntity) = provider.id
}
