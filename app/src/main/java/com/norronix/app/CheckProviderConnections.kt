/*
 * Checks each provider in turn through repository.checkProviderConnectionStatus and publishes the
 * results on the AkiViewModel. Each answer becomes a ProviderConnectionStatus in a local list. The
 * finally block copies that list to connectionAlerts, decides showConnectionModal from it and
 * always clears isCheckingConnections, so the view model leaves the checking state even when the
 * batch fails. The source kind is shown uppercased, so "xtream" becomes "XTREAM".
 */
package com.norronix.app

import android.util.Log
import com.norronix.app.data.entities.ProviderEntity

internal suspend fun AkiViewModel.checkProviderConnections(
    providers: List<ProviderEntity>,
    showResultsModal: Boolean,
    forceShow: Boolean
) {
    val alerts = mutableListOf<ProviderConnectionStatus>()
    try {
        // Providers are checked one at a time; an exception stops the loop but keeps earlier
        // results.
        providers.forEach { provider ->
            val result = repository.checkProviderConnectionStatus(provider)
            alerts += ProviderConnectionStatus(
                provider.id,
                provider.name,
                provider.sourceKind.uppercase(),
                result.isReachable,
                result.activeConnections,
                result.maxConnections,
                result.message
            )
        }
    } catch (exception: Exception) {
        // Only this failure path writes connectionCheckMessage; a batch that completes leaves it
        // as it was.
        connectionCheckMessage = "The connection check could not complete. Check your network and retry."
        Log.w("AkiConnection", "Connection check batch failed: ${exception.message}")
    } finally {
        // Publish whatever was collected, even if the batch was interrupted
        connectionAlerts = alerts
        val hasIssue = alerts.any { it.hasIssue }
        // Shown only when requested and at least one provider was checked, then either forced or
        // an issue exists.
        showConnectionModal = showResultsModal && alerts.isNotEmpty() && (forceShow || hasIssue)
        isCheckingConnections = false
    }
}
