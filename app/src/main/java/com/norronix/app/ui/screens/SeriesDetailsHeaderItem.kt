/*
 * Renders the header of a series details screen as one item of a lazy list: the title, a metadata
 * line, the summary, and then a row of actions. Metadata values that are missing, blank or "N/A"
 * are replaced with placeholder text. The play and restart buttons act on the episode list held in
 * a State and on the playback history passed in by the caller. The favorite button shows the
 * series' membership in the view model's favorite IDs and toggles it through the view model.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.models.Episode
import com.norronix.app.models.Season
import com.norronix.app.models.Series
import com.norronix.app.ui.components.AkiTVFocusWrapper

/**
 * Being a LazyItemScope extension, this is called from inside a lazy list item. A null history
 * means nothing is resumable. playFocusRequester is attached only to the first action button, so
 * requesting it moves focus to RESUME or PLAY SHOWS.
 */
@Composable
internal fun LazyItemScope.SeriesDetailsHeaderItem(
    series: Series,
    isLandscape: Boolean,
    horizontalPadding: Dp,
    viewModel: AkiViewModel,
    seasons: List<Season>,
    episodesState: State<List<Episode>>,
    history: PlaybackHistoryEntity?,
    playFocusRequester: FocusRequester
) {
    // horizontalPadding is applied here once, so every child lines up with the same inset.
    Column(
        modifier = Modifier.padding(horizontal = horizontalPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The title grows from 24sp to 28sp in landscape, in step with the summary's narrower
        // width there.
        Text(
            text = series.name,
            color = Color.White,
            fontSize = if (isLandscape) 28.sp else 24.sp,
            fontWeight = FontWeight.Bold
        )

        // Metadata row
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A blank date or "N/A" in any letter case shows "Year unavailable"; the rating below
            // uses the same check.
            Text(text = series.releaseDate?.takeIf { it.isNotBlank() && !it.equals("N/A", ignoreCase = true) } ?: "Year unavailable", color = Color.White.copy(0.6f), fontSize = 10.sp, fontWeight = FontWeight.Medium)
            Text("•", color = Color.White.copy(0.6f), fontSize = 10.sp)
            // Pluralises by count, so 1 gives "1 Season" and 3 gives "3 Seasons". An empty list
            // shows "Seasons unavailable" rather than "0 Seasons".
            Text(text = if (seasons.isEmpty()) "Seasons unavailable" else "${seasons.size} ${if (seasons.size == 1) "Season" else "Seasons"}", color = Color.White.copy(0.6f), fontSize = 10.sp, fontWeight = FontWeight.Medium)
            Text("•", color = Color.White.copy(0.6f), fontSize = 10.sp)
            Text("Series", color = Color.White.copy(0.6f), fontSize = 10.sp, fontWeight = FontWeight.Medium)
            Text("•", color = Color.White.copy(0.6f), fontSize = 10.sp)

            // Rating tag
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // The star is decorative, with no content description. Its tint matches the rating
                // text.
                Icon(Icons.Default.Star, null, modifier = Modifier.size(10.dp), tint = Color(0xFF00C6FF))
                // A missing, blank or "N/A" rating reads "Not rated".
                Text(text = series.rating?.takeIf { it.isNotBlank() && !it.equals("N/A", ignoreCase = true) } ?: "Not rated", color = Color(0xFF00C6FF), fontSize = 10.sp, fontWeight = FontWeight.Medium)
            }
        }

        // Only a null summary gets the fallback text; a blank summary renders as empty. In
        // landscape the text spans 60% of the width, and it is capped at four lines.
        Text(
            text = series.summary ?: "No description available.",
            modifier = Modifier.padding(top = 4.dp).fillMaxWidth(if (isLandscape) 0.6f else 1f),
            color = Color.White.copy(0.8f),
            fontSize = 11.sp,
            lineHeight = 16.sp,
            maxLines = 4
        )
        
        Row(
            modifier = Modifier.padding(top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A saved position above zero counts as history; zero or a negative value shows "PLAY
            // SHOWS" and hides the RESTART button.
            val hasHistory = history != null && history.positionSeconds > 0
            // The episode list is read when clicked, not when composed, so a press uses whatever
            // has loaded by then; an empty list does nothing. RESUME plays the history's episode
            // at its position.
            AkiTVFocusWrapper(
                onClick = { 
                     val episodes = episodesState.value
                     if (hasHistory) viewModel.resumeEpisodeHistory(series, history!!)
                     else if (episodes.isNotEmpty()) viewModel.selectEpisode(episodes.first())
                },
                modifier = Modifier.height(40.dp).width(150.dp).focusRequester(playFocusRequester),
                shape = RoundedCornerShape(8.dp),
                focusedScale = 1.05f,
                // The play button only reacts once episodes are loaded
                enabled = episodesState.value.isNotEmpty()
            ) {
                // The label follows the same hasHistory check as the click handler, so it always
                // names the action the press will take.
                val label = if (hasHistory) "RESUME" else "PLAY SHOWS"
                Text(label, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }
            // RESTART exists only alongside RESUME, so a series with no usable history shows a
            // single play button.
            if (hasHistory) {
                AkiTVFocusWrapper(
                    onClick = { 
                         val episodes = episodesState.value
                         if (episodes.isNotEmpty()) {
                             // This plays the first loaded episode, not necessarily the history's
                             // episode, passing 0L as the second argument. The button has no
                             // enabled flag, so this emptiness check is its only guard.
                             viewModel.selectEpisode(episodes.first(), 0L)
                         }
                    },
                    modifier = Modifier.height(40.dp).width(150.dp),
                    shape = RoundedCornerShape(8.dp),
                    focusedScale = 1.05f
                ) { Text("RESTART", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White) }
            }
            // Collecting the IDs as state recomposes this item after toggleSeriesFavorite changes
            // them. That lets the heart switch between filled and outlined without any local flag.
            val isFavorite = viewModel.favoriteSeriesIDs.collectAsState().value.contains(series.id)
            AkiTVFocusWrapper(
                onClick = { viewModel.toggleSeriesFavorite(series.id) },
                modifier = Modifier.size(40.dp),
                shape = CircleShape,
                focusedScale = 1.05f
            ) {
                Icon(
                    imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = "Favorite",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }
        }
    }
}
