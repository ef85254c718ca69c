/*
 * Posts a JSON startup-diagnostics payload to the service and only logs the outcome, so exceptions
 * from sending do not reach the caller.
 */
package com.norronix.app

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal fun sendStartupTelemetry(payload: String) {
    try {
        val body = payload.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("${BuildConfig.AKI_API_BASE_URL.trimEnd('/')}/v1/diagnostics/startup")
            .post(body)
            .build()
        // callTimeout bounds the whole call at eight seconds; only the status code is logged and
        // the response body is never read.
        OkHttpClient.Builder().callTimeout(8, TimeUnit.SECONDS).build().newCall(request).execute().use { response ->
            Log.i("AkiStartupTiming", "telemetry_status=${response.code}")
        }
    } catch (e: Exception) {
        // Any exception, timeouts included, is logged without its details and then swallowed.
        Log.i("AkiStartupTiming", "telemetry_unavailable")
    }
}
