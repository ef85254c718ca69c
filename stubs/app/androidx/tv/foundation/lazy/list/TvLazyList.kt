// Stand-in for androidx.tv:tv-foundation's lazy list, which no registry serves: only the names NorroNix
// imports, handing on to Compose Foundation's lazy list.
package androidx.tv.foundation.lazy.list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.items as lazyItems

typealias TvLazyListItemScope = LazyItemScope

/**
 * Unlike tv-foundation's TvLazyColumn, this takes no state or pivot offsets and scrolls as a plain
 * LazyColumn does.
 */
@Composable
fun TvLazyColumn(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: LazyListScope.() -> Unit
) = LazyColumn(modifier = modifier, contentPadding = contentPadding, verticalArrangement = verticalArrangement, content = content)

fun <T> LazyListScope.items(
    items: List<T>,
    key: ((item: T) -> Any)? = null,
    itemContent: @Composable TvLazyListItemScope.(item: T) -> Unit
) = lazyItems(items, key = key, itemContent = itemContent)
