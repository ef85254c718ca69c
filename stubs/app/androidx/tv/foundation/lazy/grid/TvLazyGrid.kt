// Stand-in for androidx.tv:tv-foundation's lazy grid, which no registry serves: only the names NorroNix
// imports, as Compose Foundation's lazy grid types.
package androidx.tv.foundation.lazy.grid

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

typealias TvGridItemSpan = GridItemSpan
typealias TvLazyGridItemScope = LazyGridItemScope
typealias TvLazyGridItemSpanScope = LazyGridItemSpanScope
