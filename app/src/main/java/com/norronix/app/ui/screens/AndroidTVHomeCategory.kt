/*
 * One home category: an id, a title, an icon, and a groupID that may be null.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class AndroidTVHomeCategory(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val groupID: String?
)
