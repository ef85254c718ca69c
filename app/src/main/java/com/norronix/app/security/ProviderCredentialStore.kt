/*
 * Reads, writes and removes per-provider device credentials, each stored as one JSON string under
 * a key built from the provider ID. A missing or undecodable entry loads as null.
 */
package com.norronix.app.security

import android.content.Context
import com.norronix.app.models.StalkerDeviceCredentials
import kotlinx.serialization.json.Json

/**
 * Keeps each Stalker source's device credentials (MAC, password, …) out of the providers table, one
 * JSON entry per provider ID in the app's private preferences.
 */
class ProviderCredentialStore(context: Context) {
    /**
     * Uses the application context, so the store never holds on to a caller's short-lived context.
     */
    private val preferences = context.applicationContext.getSharedPreferences("aki_provider_credentials", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    fun loadStalkerCredentials(providerID: String): StalkerDeviceCredentials? =
        preferences.getString("stalker_$providerID", null)?.let {
            // runCatching turns malformed JSON, or a shape the serializer rejects, into null, so a
            // corrupt entry reads as "no credentials" instead of throwing.
            runCatching { json.decodeFromString(StalkerDeviceCredentials.serializer(), it) }.getOrNull()
        }

    fun saveStalkerCredentials(providerID: String, credentials: StalkerDeviceCredentials) {
        // commit() writes before it returns, so a load right after sees the new value, and saving
        // again for the same ID replaces the old entry.
        preferences.edit().putString("stalker_$providerID", json.encodeToString(StalkerDeviceCredentials.serializer(), credentials)).commit()
    }

    fun deleteStalkerCredentials(providerID: String) {
        preferences.edit().remove("stalker_$providerID").commit()
    }
}
