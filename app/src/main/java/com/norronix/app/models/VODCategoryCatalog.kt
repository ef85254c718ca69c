/*
 * Builds the category list for one video-on-demand kind from channel groups and the category ID of
 * each item, counting items per ID, sorting by name without regard to case and appending any
 * Uncategorized entry last.
 */
package com.norronix.app.models

const val VOD_UNCATEGORIZED = "__vod_uncategorized__"

fun vodCategories(groups: List<ChannelGroup>, categoryIDs: List<String?>, kind: String): List<VODCategory> {
    // Blank and missing category IDs are counted under VOD_UNCATEGORIZED instead of forming a
    // category of their own.
    val counts = categoryIDs.groupingBy { value -> value?.takeIf { it.isNotBlank() } ?: VOD_UNCATEGORIZED }.eachCount()
    val prefix = "group:${kind}_cat_"
    val stalkerMovie = kind == "vod"
    // With kind "vod" the marker becomes "-movie-cat-"; any other kind uses its own name, so
    // "series" gives "-series-cat-".
    val stalkerPrefix = "-${if (stalkerMovie) "movie" else kind}-cat-"
    val clean = groups
        .filter { it.id in counts || it.id.contains(prefix) || it.id.contains(stalkerPrefix) }
        .filter { !it.name.equals("All", ignoreCase = true) }
        .associateBy { it.id }
    // IDs that have items but no matching group are named from their tail, so "group:vod_cat_7"
    // becomes "Category 7"; groups without items get a count of 0.
    val categories = (clean.keys + (counts.keys - VOD_UNCATEGORIZED)).distinct().map { id ->
        VODCategory(id, clean[id]?.name ?: "Category ${id.substringAfterLast("cat_").substringAfterLast("cat-")}", counts[id] ?: 0)
    }.sortedBy { it.name.lowercase() }
    return categories + if (VOD_UNCATEGORIZED in counts) listOf(VODCategory(VOD_UNCATEGORIZED, "Uncategorized", counts.getValue(VOD_UNCATEGORIZED))) else emptyList()
}
