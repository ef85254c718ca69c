package com.norronix.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.models.CatalogSnapshot

class DataRepository(private val app: Context, private val startupCache: TVStartupLibraryCache? = null) {
    private val dao: AkiDao = MainDatabase.getDatabase(app).akiDao()
    private val catalogState = app.getSharedPreferences(MainApplication.AKI_PLAY_CATALOG_PREF_NAME, Context.MODE_PRIVATE)

    suspend fun saveCatalogToCache(providerId: String, snapshot: CatalogSnapshot, partial: Boolean = false, replaceLive: Boolean = true) {
        // Dropped before the write starts, so even a failed replace leaves no stale startup cache
        // behind.
        startupCache?.invalidate()
        Log.i("AkiCatalog", "Cache replace start provider=$providerId groups=${snapshot.groups.size} channels=${snapshot.channels.size} movies=${snapshot.movies.size} series=${snapshot.series.size}")
        // All table writes run inside one transaction so readers never see a half-replaced catalog
        dao.replaceCatalogAtomically {
            replaceCatalogTables(providerId, snapshot, partial, replaceLive)
        }
        // Reached only after the transaction returns, so a thrown replace never bumps the
        // revision. nanoTime gives a changing marker here, not a wall-clock time.
        catalogState?.edit()?.putLong("cache_revision", System.nanoTime())?.apply()
        Log.i("AkiCatalog", "Cache replace complete provider=$providerId")
    }
}
