/*
 * Orders provider entities by ascending id; compareValues ranks a null id first.
 */
package com.norronix.app.data

import com.norronix.app.data.entities.ProviderEntity

internal class StartupCatalogKeyComparator : Comparator<ProviderEntity> {
    override fun compare(a: ProviderEntity, b: ProviderEntity): Int = compareValues(a.id, b.id)
}
