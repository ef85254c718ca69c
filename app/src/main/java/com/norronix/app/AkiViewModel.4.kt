package com.norronix.app

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.ProgramEntry
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class AkiViewModel(application: Application) : AndroidViewModel(application) {
    // ── EPG & Time ──
    private val _epgEntries = mutableStateOf<Map<String, List<ProgramEntry>>>(emptyMap())
    val epgEntries: Map<String, List<ProgramEntry>> get() = _epgEntries.value

    var currentTime by mutableStateOf(System.currentTimeMillis())

    // ── Subscription ──
    var isPremium by mutableStateOf(false)
    var isPremiumLoading by mutableStateOf(false)
    internal var backendPremium = false
    internal var storePremium = false
    var activeLicenseKey by mutableStateOf<String?>(null)
    var activeLicenseDeviceCount by mutableStateOf<Int?>(null)
    var licenseActionMessage by mutableStateOf<String?>(null)
    var isLicenseStatusLoading by mutableStateOf(false)
    var showPaywall by mutableStateOf(false)

    // ── EPG Loading ──
    var isEPGLoading by mutableStateOf(false)
    var isEPGSyncingInBackground by mutableStateOf(false)

    // ── Connection Checker ──
    var connectionAlerts by mutableStateOf<List<ProviderConnectionStatus>>(emptyList())
    var showConnectionModal by mutableStateOf(false)
    var isCheckingConnections by mutableStateOf(false)
    var connectionCheckMessage by mutableStateOf<String?>(null)

    fun checkAllConnections(providerList: List<ProviderEntity>, forceShow: Boolean = false, showResultsModal: Boolean = true) {
        // Only one check runs at a time. A call made while a check is in progress is dropped, not
        // queued, so its forceShow and showResultsModal values are lost.
        if (isCheckingConnections) return
        isCheckingConnections = true
        connectionCheckMessage = null
        viewModelScope.launch {
            // Epoch seconds, matching lastConnectionCheckTimestamp and the Xtream exp_date it is
            // compared with.
            val now = System.currentTimeMillis() / 1000
            val alerts = mutableListOf<ProviderConnectionStatus>()

            // Providers are handled one after another, so each failed login adds its 1.5 s pause
            // to the total time.
            providerList.forEach { provider ->
                if (!forceShow && provider.lastConnectionCheckTimestamp > 0L && 
                    (now - provider.lastConnectionCheckTimestamp) < 86400L) {
                    // Skip quietly within 24 hours unless forced
                    executeDashboardPrefetch(provider)
                    return@forEach
                }

                // Types other than "xtream" and "m3u" get no check, no prefetch and no alert.
                when (provider.type) {
                    "xtream" -> {
                        val result = XtreamService.authenticate(provider)
                        if (result.isSuccess) {
                            val info = result.getOrNull()
                            provider.expDate = info?.userInfo?.exp_date
                            val expTs = provider.expDate
                            if (expTs != null) {
                                val expDateStr = ChannelListViewModel.formatDate(expTs)
                                // Seconds again. With now = 1,000,000 the 7-day limit is
                                // 1,604,800, so an expTs of 1,500,000 counts as expiring, not
                                // active.
                                if (expTs < now) {
                                    provider.expirationStatus = "expired"
                                    alerts.add(ProviderConnectionStatus(
                                        provider.id,
                                        provider.name,
                                        "Your ${provider.name} subscription has expired. Please renew it with your provider or update your login details."
                                    ))
                                } else if (expTs < now + 7 * 24 * 3600) {
                                    provider.expirationStatus = "expiringWithin7Days"
                                    alerts.add(ProviderConnectionStatus(
                                        provider.id,
                                        provider.name,
                                        "Your ${provider.name} subscription will expire on $expDateStr."
                                    ))
                                } else {
                                    provider.expirationStatus = "active"
                                }
                            } else {
                                provider.expirationStatus = "active"
                            }

                            // Authentication successful: safe to fetch categories & EPG caches
                            executeDashboardPrefetch(provider)
                        } else {
                            provider.expirationStatus = "connectionError"
                            kotlinx.coroutines.delay(1500)
                            alerts.add(ProviderConnectionStatus(
                                provider.id,
                                provider.name,
                                "We couldn't connect to ${provider.name}. Check your server URL, username and password, or try again later."
                            ))
                        }
                    }
                    "m3u" -> {
                        // Just parse categories (channels fetch / cache categories)
                        executeDashboardPrefetch(provider)
                    }
                }
            }

            // When showResultsModal is true, the modal always opens, with an empty list when every
            // provider passed. When it is false, connectionAlerts keeps its previous value.
            if (alerts.isNotEmpty() && showResultsModal) {
                connectionAlerts = alerts
                showConnectionModal = true
            } else if (showResultsModal) {
                connectionAlerts = emptyList()
                showConnectionModal = true
            }
            isCheckingConnections = false
        }
    }

    // ── Favorites ──
    private lateinit var favoriteChannelsSnapshot: SnapshotStateList<Channel>
    private lateinit var favoriteMoviesSnapshot: SnapshotStateList<VODItem>
    private lateinit var favoriteSeriesSnapshot: SnapshotStateList<SeriesItem>

    /**
     * The three lateinit lists must be assigned before this runs, or the first snapshotFlow read
     * throws. collectLatest drops a rebuild when a newer list or id emission arrives.
     */
    private fun observeFavoriteCatalogs() {
        viewModelScope.launch {
            combine(
                snapshotFlow { favoriteChannelsSnapshot.toList() },
                favoriteChannelIDs,
            ) { chList, ids ->
                val idSet = ids.toSet()
                (chList.filter { ch ->
                    ch.id ?: ("${ch.type}|${ch.name}|${ch.url}") in idSet
                })
            }.collectLatest { favoriteChannelsSnapshot = it.toMutableStateList() }
        }

        viewModelScope.launch {
            combine(
                snapshotFlow { favoriteMoviesSnapshot.toList() },
                favoriteMovieIDs,
            ) { chList, ids ->
                val idSet = ids.toSet()
                (chList.filter { ch ->
                    ch.id ?: ("${ch.type}|${ch.name}|${ch.url}") in idSet
                })
            }.collectLatest { favoriteMoviesSnapshot = it.toMutableStateList() }
        }

        viewModelScope.launch {
            combine(
                snapshotFlow { favoriteSeriesSnapshot.toList() },
                favoriteSeriesIDs,
            ) { chList, ids ->
                val idSet = ids.toSet()
                (chList.filter { ch ->
                    ch.id ?: ("${ch.type}|${ch.name}|${ch.url}") in idSet
                })
            }.collectLatest { favoriteSeriesSnapshot = it.toMutableStateList() }
        }
    }

    /**
     * The backend check and the store check run in separate coroutines and can finish in either
     * order.
     */
    fun checkEntitlement() {
        viewModelScope.launch {
            refreshWebPurchaseStatus()
        }
        viewModelScope.launch {
            // isPremiumLoading is cleared on every path: error callback, success callback, store
            // not configured, or exception.
            isPremiumLoading = true
            try {
                if (Purchases.isConfigured) {
                    Purchases.sharedInstance.getCustomerInfoWith({ error ->
                        Log.e("AkiEntitlement", "Error: ${error.message}")
                        isPremiumLoading = false
                    }) { info: com.revenuecat.purchases.CustomerInfo ->
                        val activeEntitlements = info.entitlements.active
                        Log.i("AkiEntitlement", "Active entitlements: ${activeEntitlements.keys}")
                        // Any active store entitlement counts as premium, whatever its key.
                        storePremium = activeEntitlements.isNotEmpty()
                        applyEntitlementState()
                        isPremiumLoading = false
                    }
                } else {
                    isPremiumLoading = false
                }
            } catch (e: Exception) {
                Log.e("AkiEntitlement", "Entitlement check exception: ${e.message}")
                isPremiumLoading = false
            }
        }
    }

    /**
     * Returns whether the backend reports premium. Any failure returns false.
     */
    suspend fun refreshWebPurchaseStatus(): Boolean {
        return try {
            val webPremium = withContext(Dispatchers.IO) {
                val deviceId = DeviceIdentityManager.getOrCreateDeviceID(getApplication())
                // trimEnd keeps the joined URL from getting a double slash.
                val backendURL = "https://www.backend.example/api".trimEnd('/')
                val request = Request.Builder()
                    .url("$backendURL/v1/entitlement/$deviceId")
                    .build()

                val client = okhttp3.OkHttpClient.Builder()
                    .callTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext false
                    val body = response.body?.string().orEmpty()
                    // An empty or non-JSON body throws here. That path returns false and leaves
                    // backendPremium and isPremium unchanged.
                    val json = org.json.JSONObject(body)
                    json.optBoolean("is_premium", false)
                }
            }

            backendPremium = webPremium
            // Premium from either source is enough. A negative web result does not clear store
            // premium.
            isPremium = storePremium || webPremium
            if (webPremium) {
                isPremium = true
                fetchLicenseKey()
                triggerCloudSync()
            }
            webPremium
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

}
