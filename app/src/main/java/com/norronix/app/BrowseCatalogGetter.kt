/*
 * Reads the view model's browseCatalog afresh on every call.
 */
package com.norronix.app

internal class BrowseCatalogGetter(
    private val viewModel: AkiViewModel
) {
    operator fun invoke() = viewModel.browseCatalog
}
