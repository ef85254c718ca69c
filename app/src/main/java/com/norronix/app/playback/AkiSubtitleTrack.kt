/*
 * Describes one selectable subtitle track by id, display name and optional language.
 */
package com.norronix.app.playback

data class AkiSubtitleTrack(val id: String, val name: String, val language: String?)
