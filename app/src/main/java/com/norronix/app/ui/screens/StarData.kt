/*
 * Each star gets fresh random defaults when it is constructed, and its initial alpha (0.0–0.5)
 * always stays below its target alpha (0.6–1.0).
 */
package com.norronix.app.ui.screens

data class StarData(
    val x: Int = (0..800).random(),
    val y: Int = (0..1200).random(),
    val size: Float = (1..3).random().toFloat(),
    val initialAlpha: Float = (0..5).random() / 10f,
    val targetAlpha: Float = (6..10).random() / 10f,
    val duration: Int = (1000..3000).random(),
)
