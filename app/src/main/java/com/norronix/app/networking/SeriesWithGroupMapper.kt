/*
 * A function object that parses series from a JSON element through the service's parseSeries for
 * the given provider. It then copies each series with categoryID replaced by the group's id, so
 * every result carries the same category.
 */
package com.norronix.app.networking

import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Series
import kotlinx.serialization.json.JsonElement

internal class SeriesWithGroupMapper(
    private val service: StalkerPortalService,
    private val providerID: String,
    private val group: ChannelGroup,
) : (JsonElement) -> List<Series> {
    override fun invoke(element: JsonElement): List<Series> =
        service.parseSeries(providerID, element).map { series ->
            series.copy(categoryID = group.id)
        }
}
