/*
 * Carries an Xtream login result: authorization flag, status text and optional expiry epoch.
 */
package com.norronix.app.networking

data class XtreamAuthStatus(
    val isAuthorized: Boolean,
    val status: String,
    val expiryDateEpoch: Long?
)
