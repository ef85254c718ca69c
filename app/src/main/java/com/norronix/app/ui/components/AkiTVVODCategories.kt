/*
 * Renders a 190dp-wide sidebar that lists VOD categories in a TV lazy column, with an "all" entry
 * above one row per category. The caller owns the selection. A null selectedID marks the "all"
 * row, and each row reports its category id, or null for "all", through onSelect. Each row is
 * drawn inside AkiTVFocusWrapper, which supplies the focused flag used for highlighting.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.items
import com.norronix.app.models.VODCategory

@Composable
fun AkiTVVODCategories(categories: List<VODCategory>, selectedID: String?, total: Int, allLabel: String, onSelect: (String?) -> Unit) {
    Column(modifier = Modifier.width(190.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Categories", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        TvLazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The "all" row shows total as its count and sends null, so it matches exactly when
            // selectedID is null.
            item(key = "all") { VODCategoryRow(allLabel, total, selectedID == null) { onSelect(null) } }
            // Rows are keyed by category id, and lazy-list keys must be distinct, including from
            // the "all" key.
            items(categories, key = { it.id }) { category -> VODCategoryRow(category.name, category.count, selectedID == category.id) { onSelect(category.id) } }
        }
    }
}

@Composable
private fun VODCategoryRow(name: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    // The selected semantics flag exposes the current choice to accessibility services separately
    // from focus.
    AkiTVFocusWrapper(Modifier.fillMaxWidth().semantics { this.selected = selected }, onClick = onClick, shape = RoundedCornerShape(10.dp), focusedScale = 1f) { focused ->
        Column(Modifier.fillMaxWidth().background(if (focused || selected) AkiTVFocusStyle.focusedSurface else AkiTVFocusStyle.surface).padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(name, color = if (selected) AkiTVFocusStyle.cyan else Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${count} loaded", color = Color.White.copy(alpha = 0.5f), fontSize = 9.sp)
        }
    }
}
