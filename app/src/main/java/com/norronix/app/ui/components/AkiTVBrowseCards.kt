/*
 * Builds the browse screens' catalog pieces: poster cards for movies and series, cast names,
 * filter chips and a loading skeleton. MovieCard and SeriesCard both go through the private
 * PosterCard. Each passes it a focus key made from the item kind and ID, and a long-press callback
 * taken from LocalAkiTVCardActions, so the card actions come from whatever the composition
 * provides above. Every focusable piece hands its click, long-press and focus-scale settings to
 * AkiTVFocusWrapper and draws with the AkiTVFocusStyle colours.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norronix.app.models.Movie
import com.norronix.app.models.Series

/**
 * A movie poster with its name; a long press opens the card actions for the movie.
 */
@Composable
fun MovieCard(movie: Movie, onClick: () -> Unit, cardWidth: Dp = 130.dp) {
    // The composition local is read while composing, and the long-press lambda calls it later with
    // the kind "movie" and this movie's ID.
    val cardActions = LocalAkiTVCardActions.current
    // The focus key has the form kind:id. For example, ID 42 gives "movie:42", while a series with
    // ID 42 gives "series:42", so the two kinds never produce the same key for the same ID.
    PosterCard(movie.name, movie.posterURL, "movie:${movie.id}", cardWidth, onClick) { cardActions("movie", movie.id) }
}

/**
 * A series cover with its name; a long press opens the card actions for the series.
 */
@Composable
fun SeriesCard(series: Series, onClick: () -> Unit) {
    val cardActions = LocalAkiTVCardActions.current
    // The width is fixed at 130 dp, which matches MovieCard's default, so mixed rows line up.
    PosterCard(series.name, series.coverURL, "series:${series.id}", 130.dp, onClick) { cardActions("series", series.id) }
}

@Composable
private fun PosterCard(title: String, imageURL: String?, focusID: String, cardWidth: Dp, onClick: () -> Unit, onLongClick: () -> Unit) {
    // The 4 dp padding lets rows inset their content 4 dp less than their titles.
    Column(modifier = Modifier.padding(4.dp).width(cardWidth), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // aspectRatio(2f / 3f) makes the height 1.5 times the width. The Column applies its
        // padding before setting the width, so a 130 dp card gets a 130 × 195 dp poster area
        // inside a 138 dp wide slot.
        AkiTVFocusWrapper(
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).akiTVBrowseFocus(focusID),
            onClick = onClick,
            focusedScale = 1.04f,
            onLongClick = onLongClick
        ) { _ ->
            Box(
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).background(AkiTVFocusStyle.surface),
                contentAlignment = Alignment.Center
            ) {
                // Without artwork the name stands in the middle of the card.
                if (imageURL.isNullOrBlank()) {
                    // With no artwork, the name may wrap to three lines here, while the caption
                    // below is cut to one line.
                    Text(title, color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp, maxLines = 3, modifier = Modifier.padding(8.dp))
                } else {
                    // ContentScale.Crop fills the whole 2:3 box and trims whatever sticks out of
                    // the image, so the card never shows letterbox bars.
                    AsyncImage(model = imageURL, contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
        }
        // The caption is drawn under every card, with or without artwork, and ends in an ellipsis
        // past one line.
        Text(title, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * One name of a cast list, focusable so the row scrolls with the remote.
 */
@Composable
fun AkiTVCastCredit(text: String) {
    // Text sits at the start edge, centred vertically, in a fixed 130 × 44 dp box, and names
    // longer than two lines end in an ellipsis.
    AkiTVFocusWrapper(modifier = Modifier.width(130.dp).height(44.dp), onClick = {}, focusedScale = 1.02f, brandedSurface = true) { _ ->
        Text(
            text = text,
            color = Color.White,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.CenterStart).padding(horizontal = 12.dp)
        )
    }
}

/**
 * A filter chip; the selected chip is drawn in the accent colour.
 */
@Composable
fun AkiTVBrowseChip(label: String, isSelected: Boolean, onClick: () -> Unit) {
    // The selected flag is exposed through semantics, so accessibility services can report the
    // chip's state.
    AkiTVFocusWrapper(
        modifier = Modifier.semantics { selected = isSelected },
        onClick = onClick,
        shape = RoundedCornerShape(20.dp),
        focusedScale = 1.03f
    ) { focused ->
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(
                    when {
                        // Selection wins over focus. A selected chip keeps its cyan tint even when
                        // focused, and only an unselected chip switches between surface and
                        // focusedSurface.
                        isSelected -> AkiTVFocusStyle.cyan.copy(alpha = 0.24f)
                        focused -> AkiTVFocusStyle.focusedSurface
                        else -> AkiTVFocusStyle.surface
                    }
                )
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // The label colour depends only on selection, never on focus.
            Text(
                text = label,
                color = if (isSelected) AkiTVFocusStyle.cyan else Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

/**
 * Placeholder of a catalog screen whose saved state is still being restored: its title over
 * rows of empty cards.
 */
@Composable
fun AkiTVCatalogSkeleton(title: String) {
    // Nothing here is focusable or scrollable, so it shows only the layout's shape until the real
    // screen replaces it.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Draws two sections, each a 160 × 12 dp bar over a row of cards.
        repeat(2) {
            // This bar stands in for a row title.
            Box(Modifier.width(160.dp).height(12.dp).clip(RoundedCornerShape(6.dp)).background(Color.White.copy(alpha = 0.08f)))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                repeat(6) {
                    // Placeholders are a fixed 110 dp wide rather than the card width. Six of them
                    // with five 12 dp gaps take 720 dp.
                    Box(Modifier.width(110.dp).height(150.dp).clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.05f)))
                }
            }
        }
    }
}
