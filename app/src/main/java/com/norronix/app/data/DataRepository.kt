package com.norronix.app.data

import android.content.Context
import android.content.SharedPreferences
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.security.ProviderCredentialStore
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.sync.Mutex
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

class DataRepository(
    private val dao: AkiDao,
    private val credentialStore: ProviderCredentialStore? = null,
    context: Context? = null
) {
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(60L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .writeTimeout(60L, TimeUnit.SECONDS)
        .addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
        })
        .build()
    private val m3uService = M3UCatalogService()
    private val xtreamService: XtreamCatalogService = XtreamCatalogService()
    private val playlistCacheDirectory: File? = context?.applicationContext?.filesDir?.let { File(it, "playlist_catalogs") }
    private val catalogState = context?.applicationContext?.getSharedPreferences("complete_catalog_v2", Context.MODE_PRIVATE)
    private val syncState = context?.applicationContext?.getSharedPreferences("cloud_sync_state", Context.MODE_PRIVATE)
    /**
     * This file lives under noBackupFilesDir, so device backups leave it out. It is null when no
     * context is given.
     */
    private val startupCache = context?.applicationContext?.noBackupFilesDir?.let {
        TVStartupLibraryCache(java.io.File(it, "prepared-tv-library-v1.bin"))
    }
    private val startupLibraryMutex = Mutex()
    private var persistedStartupSignature: String? = null

    /**
     * A fresh random UUID is written on every call, so the stored value always changes and each
     * call is a real write. isProviderDirty only checks that the key exists, never its value.
     */
    private fun markProviderDirty(id: String) {
        syncState?.edit()?.putString("provider_$id", java.util.UUID.randomUUID().toString())?.apply()
    }

    private fun isProviderDirty(id: String): Boolean = syncState?.contains("provider_$id") == true

    // Emits once on collection and again whenever the catalog state preferences change.
    fun startupCatalogChanges(): Flow<Unit> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(Unit) }
        catalogState?.registerOnSharedPreferenceChangeListener(listener)
        // The first emission lets collectors load once before any preference changes.
        trySend(Unit)
        awaitClose { catalogState?.unregisterOnSharedPreferenceChangeListener(listener) }
    }.conflate()

    /**
     * Sources are sorted by id, so list order does not change the key. With revision 3 and sources
     * b and a, the key reads "3|a:…|b:…". Without a context the revision part is "null".
     */
    fun startupCatalogKey(sources: List<ProviderEntity>): String {
        val revision = catalogState?.getLong("cache_revision", 0L)
        val sourceKey = sources.sortedBy { it.id }.joinToString("|") {
            "${it.id}:${it.sourceKind}:${it.lastRefreshedAt}:${hasCompleteCatalog(it.id)}"
        }
        return "$revision|$sourceKey"
    }

    private companion object {
        const val CLOUD_EPG_CATEGORY_CHANNEL_LIMIT = 120
        const val CLOUD_EPG_IMMEDIATE_CHANNEL_LIMIT = 12
    }
}
