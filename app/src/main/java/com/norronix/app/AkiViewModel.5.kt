package com.norronix.app

import android.app.Application
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.DataRepository
import com.norronix.app.models.ProgramEntry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AkiViewModel(application: Application) : AndroidViewModel(application) {
    val repository: DataRepository = DataRepository(application)

    private var storePremium = false

    private var backendPremium = false

    private var watchlistLicenseStatusKnown = false

    private val isLicenseStatusLoadingState = mutableStateOf(false)

    private val isLinkingLicenseState = mutableStateOf(false)

    private val isUnlinkingLicenseState = mutableStateOf(false)

    // Search functionality state variables
    private val globalSearchTextState = mutableStateOf("") // Current search query text string

    private val searchResultsProgramsState = mutableStateOf(listOf<ProgramEntry>())

    private val isSearchingProgramsState = mutableStateOf(false)

    private var programSearchJob: Job? = null

    private var programSearchGeneration: Int = 0

    fun setLicenseStatusLoading(z: Boolean) {
        isLicenseStatusLoadingState.value = z
    }

    fun isLinkingLicense(): Boolean = isLinkingLicenseState.value
    fun setLinkingLicense(z: Boolean) {
        isLinkingLicenseState.value = z
    }

    fun isUnlinkingLicense(): Boolean = isUnlinkingLicenseState.value
    fun setUnlinkingLicense(z: Boolean) {
        isUnlinkingLicenseState.value = z
    }

    fun fetchLicenseKey() {
        // Only one license operation (refresh, link or unlink) may run at a time; a call made
        // while another is in flight is dropped.
        if (isLicenseStatusLoading() || isLinkingLicense() || isUnlinkingLicense()) return
        // The flag is set before launching so a second call made straight away is stopped by the
        // guard above.
        setLicenseStatusLoading(true)
        viewModelScope.launch {
            try {
                val status: JSONObject = withContext(Dispatchers.IO) { fetchLicenseStatus() }
                if (status.optBoolean("has_license", false)) {
                    watchlistLicenseStatusKnown = true
                    setActiveLicenseKey(status.optString("license_key").takeIf { it.isNotBlank() })
                    // The device count is read from the first key present, in this order, and is
                    // null when none of them is present.
                    val deviceCount = if (status.has("devices_count")) {
                        status.optInt("devices_count")
                    } else if (status.has("device_count")) {
                        status.optInt("device_count")
                    } else if (status.has("active_devices")) {
                        status.optInt("active_devices")
                    } else {
                        null
                    }
                    setActiveLicenseDeviceCount(deviceCount)
                    // Premium is granted only when the response carried a non-blank license key.
                    if (getActiveLicenseKey() != null) {
                        setPremium(true)
                        triggerCloudSync()
                    }
                } else {
                    watchlistLicenseStatusKnown = true
                    setActiveLicenseKey(null)
                    syncWatchlist()
                    setActiveLicenseDeviceCount(null)
                }
                setLicenseActionMessage("License status refreshed.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setLicenseActionMessage("Unable to refresh license status. Check your connection and retry.")
            } finally {
                // Runs on success, failure and cancellation, so the guard in the license actions
                // is always released.
                setLicenseStatusLoading(false)
            }
        }
    }

    fun submitLicenseKey(licenseKey: String, onResult: (Boolean, String?) -> Unit = { _, _ -> }) {
        if (isLinkingLicense() || isUnlinkingLicense() || isLicenseStatusLoading()) return
        setLinkingLicense(true)
        setLicenseActionMessage(null)
        viewModelScope.launch {
            submitLicenseKeyRequest(licenseKey, this@AkiViewModel, onResult)
        }
    }

    fun unlinkLicense() {
        if (isUnlinkingLicense() || isLinkingLicense() || isLicenseStatusLoading()) return
        // With no active key there is nothing to unlink, and the call returns before any flag is
        // set.
        val activeKey = getActiveLicenseKey() ?: return
        setUnlinkingLicense(true)
        setLicenseActionMessage(null)
        viewModelScope.launch {
            try {
                val unlinkSuccess = withContext(Dispatchers.IO) { unlinkLicenseSuccess(activeKey) }
                if (unlinkSuccess) {
                    watchlistLicenseStatusKnown = true
                    setActiveLicenseKey(null)
                    setActiveLicenseDeviceCount(null)
                    backendPremium = false
                    // With the backend license gone, premium falls back to the store entitlement
                    // alone.
                    setPremium(storePremium)
                    syncWatchlist()
                    setLicenseActionMessage("This device was unlinked.")
                    checkEntitlement()
                } else {
                    setLicenseActionMessage("Unable to unlink this device. Try again.")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setLicenseActionMessage("Unable to unlink this device. Check your connection and retry.")
            } finally {
                setUnlinkingLicense(false)
            }
        }
    }

    // Search States getter methods
    fun getGlobalSearchText(): String = globalSearchTextState.value
    fun getSearchResultsPrograms(): List<ProgramEntry> = searchResultsProgramsState.value
    private fun setSearchingPrograms(z: Boolean) { isSearchingProgramsState.value = z }
    fun isSearchingPrograms(): Boolean = isSearchingProgramsState.value

    fun performGlobalSearch(query: String) {
        setGlobalSearchText(query)

        // The previous search is cancelled first so its results cannot land after this one clears
        // the list.
        programSearchJob?.cancel()
        setSearchResultsPrograms(emptyList())
        // Each call bumps the generation so a superseded job's finally block, which can run after
        // this call has set the spinner on, never clears it.
        val generation = ++programSearchGeneration
        setSearchingPrograms(false)

        // Queries under two characters after trimming, such as " a ", leave results empty and
        // start no search.
        if (query.trim().length < 2) return

        // Programme search is debounced briefly before querying the repository.
        setSearchingPrograms(true)
        programSearchJob = viewModelScope.launch {
            try {
                delay(250)
                val matchedPrograms = repository.searchPrograms(query)
                // Results are applied only if the query text is still the same when the repository
                // returns.
                if (getGlobalSearchText() == query) {
                    setSearchResultsPrograms(matchedPrograms)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("AkiSearch", "Programme search unavailable; catalogue results remain available")
            } finally {
                // Only the newest search may clear the searching flag.
                if (programSearchGeneration == generation) {
                    setSearchingPrograms(false)
                }
            }
        }
    }

    fun getPlaybackConnectionNotice(): String = playbackConnectionNoticeState.value

    fun getPlaybackConnectionBlocked(): Boolean = playbackConnectionBlockedState.value

    fun setPlaybackConnectionBlocked(z: Boolean) {
        playbackConnectionBlockedState.value = z
    }

    private val playbackConnectionNoticeState = mutableStateOf("")

    private val playbackConnectionBlockedState = mutableStateOf(false)
}
