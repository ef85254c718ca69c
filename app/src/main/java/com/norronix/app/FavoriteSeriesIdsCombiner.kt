/*
 * Pairs the catalog's seriesIDs with the favorite id list, catalog first.
 */
package com.norronix.app

import com.norronix.app.models.TVBrowseCatalog

internal class FavoriteSeriesIdsCombiner {
    suspend operator fun invoke(
        catalog: TVBrowseCatalog,
        ids: List<String>
    ) = catalog.seriesIDs to ids
}
