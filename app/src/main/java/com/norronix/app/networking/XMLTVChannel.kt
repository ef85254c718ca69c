/*
 * Holds an XMLTV channel's ID together with all of its display names.
 */
package com.norronix.app.networking

data class XMLTVChannel(val id: String, val displayNames: List<String>)
