/*
 * Maps ids to series in id order; ids absent from the catalog are dropped.
 */
package com.norronix.app

import com.norronix.app.models.Series

internal class FavoriteSeriesLookup(
    private val ids: List<String>,
    private val catalog: Map<String, Series>
) {
    suspend operator fun invoke() = ids.mapNotNull { catalog[it] }
}
