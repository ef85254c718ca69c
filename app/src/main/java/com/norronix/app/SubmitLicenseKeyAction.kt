/*
 * Sends a license key to the backend activation endpoint and applies the result to the view model.
 * The key is trimmed and uppercased, then posted as JSON with the device ID on the IO dispatcher.
 * On success the device is marked premium, the key is stored, and a cloud sync and key refetch
 * follow. Unless cancelled, the message is then published through licenseActionMessage and
 * onResult.
 */
package com.norronix.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SubmitLicenseKeyAction(
    private val licenseKey: String,
    private val viewModel: AkiViewModel,
    private val onResult: (Boolean, String?) -> Unit
) {
    suspend fun invoke() {
        var success = false
        // This default is what gets reported if an exception occurs before a response is read.
        var msg = "Unable to link this device. Check your connection and retry."
        try {
            val normalized = licenseKey.trim().uppercase()
            val (linked, message) = withContext(Dispatchers.IO) {
                val did = DeviceIdentityManager.getOrCreateDeviceID(viewModel.getApplication())
                val payload = JSONObject().apply {
                    put("device_id", did)
                    put("license_key", normalized)
                }
                val base = BuildConfig.AKI_API_BASE_URL.trimEnd('/')
                val url = "$base/v1/license/activate"
                val body = payload.toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder().url(url).post(body).build()
                OkHttpClient().newCall(request).execute().use { response ->
                    val root = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
                    val ok = response.isSuccessful && root?.optBoolean("success", false) == true
                    ok to root?.optString("message")?.takeIf(String::isNotBlank)
                }
            }
            success = linked
            // A non-blank server message takes precedence over the local text.
            msg = message ?: if (success) {
                "License linked. NorroNix Pro is active on this device."
            } else {
                "License activation failed. Check the key and retry."
            }
            if (success) {
                viewModel.backendPremium = true
                viewModel.isPremium = true
                viewModel.activeLicenseKey = normalized
                viewModel.triggerCloudSync()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // Report whatever result and message were reached before the failure
        } finally {
            // This runs on every outcome, cancellation included, so the linking flag never stays
            // set.
            viewModel.isLinkingLicense = false
        }
        viewModel.licenseActionMessage = msg
        onResult(success, msg)
        if (success) viewModel.fetchLicenseKey()
    }
}
