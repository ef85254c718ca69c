/*
 * Two movie layout choices, each with a label that matches its constant name.
 */
package com.norronix.app.ui.screens

internal enum class AndroidTVMovieLayoutMode(val label: String) {
    Grid("Grid"),
    List("List")
}
