/*
 * Asks the license service for this device's status on the IO dispatcher and returns the response
 * body parsed as JSON.
 */
package com.norronix.app

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun AkiViewModel.fetchLicenseStatus(): JSONObject = withContext(Dispatchers.IO) {
    val did = DeviceIdentityManager.getOrCreateDeviceID(getApplication<Application>())
    // trimEnd stops a double slash when the base URL ends in one.
    val req = Request.Builder().url("${BuildConfig.AKI_API_BASE_URL.trimEnd('/')}/v1/license/status/$did").build()
    OkHttpClient().newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw IllegalStateException("License status unavailable")
        return@withContext JSONObject(resp.body?.string().orEmpty())
    }
}
