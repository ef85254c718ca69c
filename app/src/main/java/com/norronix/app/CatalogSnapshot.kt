/*
 * Gives the home screen a catalog that stays null while startup restore is still under way.
 */
package com.norronix.app

import com.norronix.app.models.Channel
import com.norronix.app.models.Movie
import com.norronix.app.models.Series

// Returns the cached catalog only once every startup restore step has completed.
class CatalogSnapshot(private val vm: AkiViewModel) : () -> Triple<List<Channel>, List<Movie>, List<Series>>? {
    override fun invoke(): Triple<List<Channel>, List<Movie>, List<Series>>? {
        // All six flags must be true, including groupsRestored and historyRestored, even though
        // only channels, movies and series are returned; a single false flag yields null.
        val ready = vm.providersRestored
            && vm.channelsRestored
            && vm.moviesRestored
            && vm.seriesRestored
            && vm.groupsRestored
            && vm.historyRestored

        return if (ready) {
            Triple(vm.channels, vm.movies, vm.series)
        } else {
            null
        }
    }
}
