/*
 * A suspend wrapper around one OkHttpClient that fetches a URL's body into memory. data runs the
 * blocking call on Dispatchers.IO and closes the response through use. A non-2xx status becomes an
 * IOException carrying the code; network exceptions propagate unchanged.
 */
package com.norronix.app.networking

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a URL's whole body; a non-2xx status throws.
 */
class HTTPClient(private val client: OkHttpClient = OkHttpClient()) {
    suspend fun data(url: String): ByteArray = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            response.body.bytes()
        }
    }
}
