/*
 * Holds one parsed playlist entry; only name and url are required.
 */
package com.norronix.app.data

data class M3UEntry(
    val name: String,
    val url: String,
    val groupTitle: String? = null,
    val tvgID: String? = null,
    val tvgLogo: String? = null,
    val mediaType: String? = null,
    val seriesTitle: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
)
