/*
 * Pairs the catalog's movieIDs with the favorite id list, catalog first.
 */
package com.norronix.app

import com.norronix.app.models.TVBrowseCatalog

internal class FavoriteMovieIdsCombiner {
    suspend operator fun invoke(
        catalog: TVBrowseCatalog,
        ids: List<String>
    ) = catalog.movieIDs to ids
}
