/*
 * Sends this device's ID and a license key as JSON to the deactivate endpoint and reports whether
 * the server accepted the release.
 */
package com.norronix.app

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Runs on the IO dispatcher because execute blocks the thread; network exceptions are not caught
 * here and reach the caller.
 */
internal suspend fun AkiViewModel.deactivateLicense(key: String): Boolean = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("device_id", DeviceIdentityManager.getOrCreateDeviceID(getApplication<Application>()))
        put("license_key", key)
    }
    val request = Request.Builder()
        .url("${BuildConfig.AKI_API_BASE_URL.trimEnd('/')}/v1/license/deactivate")
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()

    OkHttpClient().newCall(request).execute().use { response ->
        // A missing or unparsable body counts as success when the HTTP status is OK
        val payload = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
        // A 2xx response with {"success":false} yields false, and any non-2xx status yields false
        // whatever the body says.
        response.isSuccessful && (payload?.optBoolean("success", true) ?: true)
    }
}
