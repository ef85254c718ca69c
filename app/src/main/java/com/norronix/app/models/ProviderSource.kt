/*
 * Models the supported source kinds as a sealed hierarchy, so a when over them can be exhaustive.
 */
package com.norronix.app.models

sealed class ProviderSource {
    data class M3U(val location: String) : ProviderSource()
    data class Xtream(val baseURL: String, val username: String, val password: String) : ProviderSource()
    data class Stalker(val portalURL: String, val providerID: String) : ProviderSource()
    data class XMLTV(val location: String) : ProviderSource()
}
