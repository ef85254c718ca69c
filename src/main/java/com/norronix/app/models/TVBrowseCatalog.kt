package com.norronix.app.models

import java.util.Calendar

/**
 * Read once when this file loads, so the upper limit never advances while the process runs.
 */
private val MAX_YEAR = Calendar.getInstance()
    .get(Calendar.YEAR) + 1

fun catalogYear(value: String?): String? {
    val text = value?.trim() ?: return null
    // Accept a bare year or a date starting with "yyyy-mm-dd"
    if (text.length != 4 && (text.length < 10 || text[4] != '-' || text[7] != '-')) return null
    val year = text.take(4).toIntOrNull() ?: return null
    if (year !in 1888..MAX_YEAR) return null
    if (text.length != 4) {
        val month = text.substring(5, 7).toIntOrNull() ?: return null
        val day = text.substring(8, 10).toIntOrNull() ?: return null
        if (month !in 1..12) return null
        val leapYear = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
        val maximum = when (month) {
            2 -> if (leapYear) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }
        // "2021-02-29" gives null but "2020-02-29" gives "2020"; characters after the tenth are
        // never checked.
        if (day !in 1..maximum) return null
    }
    return year.toString()
}

fun movieYear(movie: Movie): String? = catalogYear(movie.year) ?: catalogYear(
    movie.releaseDate
)

/**
 * NaN, infinities and values outside 0 to 10 give null.
 */
fun catalogRating(value: String?): Double? = value?.trim()?.takeIf { it.length in 1..32 }
    ?.let { runCatching { it.toDouble() }.getOrNull() }?.takeIf {
        it.isFinite() && it in 0.0..10.0
    }
