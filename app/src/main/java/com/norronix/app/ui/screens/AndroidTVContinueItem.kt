/*
 * One continue row: display text, a nullable poster, progress, and its source kind.
 */
package com.norronix.app.ui.screens

data class AndroidTVContinueItem(
    val id: String,
    val title: String,
    val posterURL: String?,
    val progress: Float,
    val kind: AndroidTVContinueKind
)
