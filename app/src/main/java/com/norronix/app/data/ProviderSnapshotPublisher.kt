/*
 * Saves catalog snapshots for one provider to the repository cache, dropping movies and series
 * whose ids an earlier call already published. The shared flag and id sets carry state across
 * calls, so only the first successful save is marked as the first publish.
 */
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
        // distinctBy keeps the first item per id: ids a, a, b with b already published leave a
        // single a.
        val movies = snapshot.movies
            .distinctBy { it.id }.filter { it.id !in publishedMovies }
        val series = snapshot.series
            .distinctBy { it.id }.filter { it.id !in publishedSeries }
        val uniqueSnapshot = snapshot.copy(movies = movies, series = series)
        val firstPublish = !livePublished.element
        repository.saveCatalogToCache(
            providerID,
            uniqueSnapshot,
            true,
            firstPublish,
        )
        // Set only after the save returns, so a throwing save leaves the next call as the first
        // publish and its items unpublished.
        publishedMovies += movies.map { it.id }
        publishedSeries += series.map { it.id }
        livePublished.element = true
    }
}
