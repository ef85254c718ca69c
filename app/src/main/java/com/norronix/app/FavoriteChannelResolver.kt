/*
 * Maps favorite IDs to channels in ID order, dropping IDs the catalog lacks.
 */
package com.norronix.app

import com.norronix.app.models.Channel

internal fun resolveFavoriteChannels(
    ids: List<String>,
    catalog: Map<String, Channel>
): List<Channel> {
    return ids.mapNotNull(catalog::get)
}
