package com.norronix.app

import com.norronix.app.data.PreparedTVLibrary
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Movie

internal suspend fun AkiViewModel.persistOrderedLibrary(
    providers: List<ProviderEntity>,
    library: PreparedTVLibrary,
    movies: List<Movie>
) {
    // Stores the library with its movie list replaced by the given ordered movies.
    repository.persistPreparedLibrary(
        providers,
        library.copy(movies = movies),
        true
    )
}
