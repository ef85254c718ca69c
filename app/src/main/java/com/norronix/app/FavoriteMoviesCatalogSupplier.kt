/*
 * Reads viewModel.browseCatalog anew on each call, so callers get its value at call time.
 */
package com.norronix.app

import com.norronix.app.models.TVBrowseCatalog

internal class FavoriteMoviesCatalogSupplier(
    private val viewModel: AkiViewModel
) : () -> TVBrowseCatalog {
    override fun invoke(): TVBrowseCatalog {
        return viewModel.browseCatalog
    }
}
