/*
 * Pairs a browse catalog's ID-to-channel map with the favorite IDs, in the shape that
 * applyFavoriteCatalogs destructures.
 */
package com.norronix.app

import com.norronix.app.models.Channel
import com.norronix.app.models.TVBrowseCatalog

internal fun pairFavoriteCatalog(
    catalog: TVBrowseCatalog,
    ids: List<String>
): Pair<Map<String, Channel>, List<String>> {
    return catalog.channelIDs to ids
}
