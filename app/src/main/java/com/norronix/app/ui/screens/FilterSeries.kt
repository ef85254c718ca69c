/*
 * Narrows a series catalogue by provider, category and year, then orders it by the chosen sort
 * mode. A null filter lets every series through, and a series must pass all three filters to be
 * kept.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Series
import com.norronix.app.models.VOD_UNCATEGORIZED
import com.norronix.app.models.catalogYear

internal fun filterSeries(
    providerFilter: String?,
    categoryFilter: String?,
    yearFilter: String?,
    sortSelection: AndroidTVSeriesSortMode,
    catalogue: List<Series>,
    categories: List<ChannelGroup>
): List<Series> {
    // With no filters and Title sort, the input list itself is returned rather than a filtered
    // copy.
    if (providerFilter == null && categoryFilter == null && yearFilter == null && sortSelection == AndroidTVSeriesSortMode.Title) return catalogue
    // Maps category id to lowercased name for the category comparator; a duplicate id keeps the
    // last name seen.
    val byID = categories.associate { it.id to it.name.lowercase() }
    // Series with a missing or blank category ID are grouped as uncategorized.
    return catalogue.filter { series ->
        (providerFilter == null || series.belongsToProvider(providerFilter)) &&
            (categoryFilter == null || (series.categoryID?.takeIf { it.isNotBlank() } ?: VOD_UNCATEGORIZED) == categoryFilter) &&
            (yearFilter == null || series.releaseDate.catalogYear() == yearFilter)
    }.let { filtered ->
        when (sortSelection) {
            // Title sorting keeps the catalogue's incoming order, so no sort runs here.
            AndroidTVSeriesSortMode.Title -> filtered
            AndroidTVSeriesSortMode.Category -> filtered.sortedWith(SeriesNameThenComparator(SeriesCategoryNameComparator(byID)))
        }
    }
}

/** A series belongs to the provider whose id, then "-", begins its own id. */
private fun Series.belongsToProvider(providerId: String) = id.startsWith("$providerId-")
