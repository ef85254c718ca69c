package com.norronix.app

import com.norronix.app.data.PreparedTVLibrary
import com.norronix.app.models.TVBrowseCatalog

/**
 * Wraps the library's lists in a catalog that reports stage timings through BrowseStageLogger.
 */
internal suspend fun buildPreparedBrowseCatalog(
    library: PreparedTVLibrary,
    browseProviderIds: List<String>
): TVBrowseCatalog = TVBrowseCatalog(
    library.channels,
    library.movies,
    library.series,
    library.groups,
    browseProviderIds,
    BrowseStageLogger
)
