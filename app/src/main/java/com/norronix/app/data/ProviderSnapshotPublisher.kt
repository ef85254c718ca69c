package com.norronix.app.data

import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.CatalogSnapshot
import kotlin.jvm.internal.Ref

internal class ProviderSnapshotPublisher(
    private val repository: DataRepository,
    private val provider: ProviderEntity,
    private val livePublished: Ref.BooleanRef,
    private val publishedMovies: MutableSet<String>,
    private val publishedSeries: MutableSet<String>,
) {
    suspend operator fun invoke(snapshot: CatalogSnapshot) {
        val providerID = provider.id
        val movies = snapshot.movies
            .filter { publishedMovies.add(it.id) }
        val series = snapshot.series
            .filter { publishedSeries.add(it.id) }
        val uniqueSnapshot = snapshot.copy(movies = movies, series = series)
        val firstPublish = !livePublished.element
        repository.saveCatalogToCache(
            providerID,
            uniqueSnapshot,
            true,
            firstPublish,
        )
        // Set only after the save returns, so a throwing save leaves the next call as the first
        // publish.
        livePublished.element = true
    }
}
