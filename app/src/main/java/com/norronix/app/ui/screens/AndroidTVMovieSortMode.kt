/*
 * Three movie sort orders, each with a label that matches its constant name.
 */
package com.norronix.app.ui.screens

internal enum class AndroidTVMovieSortMode(val label: String) {
    Newest("Newest"),
    Title("Title"),
    Rating("Rating")
}
