/*
 * Builds a full-screen movie details screen for focus-driven (remote or D-pad) navigation. It
 * layers a cropped backdrop with gradient scrims, a scrolling column of metadata and actions, and
 * a back button that stays fixed on top. Data comes from the Movie passed in and from the view
 * model. Similar titles are filtered from viewModel.movies, the saved playback position is loaded
 * once per movie id, and the favourite set is collected as state. Play, resume, restart and
 * favourite clicks all go back into the view model, while back is handed to the caller through
 * onBack.
 */
package com.norronix.app.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper
import com.norronix.app.watchlist.WatchlistEntry
import com.norronix.app.watchlist.WatchlistEntryButton

@Composable
fun AkiTVMovieDetailsView(
    movie: Movie,
    viewModel: AkiViewModel,
    onBack: () -> Unit
) {
    // Orientation drives every layout choice below: side padding, backdrop height, the top spacer,
    // whether the poster card shows, and how wide the summary is.
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val horizontalPadding = if (isLandscape) 56.dp else 20.dp
    val scrollState = rememberScrollState()
    // Keeps movies with the same categoryID and drops this movie itself, then caps the result at
    // ten in viewModel order. For example, 25 movies in the category, one of them this one, gives
    // 24 matches, of which the first 10 are kept. The list is recomputed on every recomposition.
    val similarMovies = viewModel.movies
        .filter { it.categoryID == movie.categoryID && it.id != movie.id }
        .take(10)
    // Starts at 0 so the primary button reads PLAY until the effect below loads the stored
    // position.
    var savedPosition by remember { mutableStateOf(0L) }
    val backdropHeight = if (isLandscape) 430.dp else 280.dp
    val playFocusRequester = remember { FocusRequester() }

    // Keyed on movie.id, so the saved position reloads and focus is requested again whenever a
    // different movie is shown here. The position is assigned before the focus request runs.
    LaunchedEffect(movie.id) {
        savedPosition = viewModel.getSavedPosition(movie.id)
        try {
            // In Compose, requestFocus throws if the requester is not yet attached to a focusable
            // node, so the catch keeps that from crashing the screen.
            playFocusRequester.requestFocus()
        } catch (error: Exception) {
            // Focus request failures are ignored.
        }
    }
    // Children draw in order, so the backdrop sits at the bottom, the scrolling content sits over
    // it, and the back-button row, placed last, stays on top and does not scroll.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Box(modifier = Modifier.fillMaxWidth().height(backdropHeight)) {
            // Uses the backdrop and falls back to the poster when backdropURL is null. The poster
            // card below uses the reverse order.
            AsyncImage(
                model = movie.backdropURL ?: movie.posterURL,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // The horizontal scrim is darkest at the start edge, where the title and text column
            // sit, and fades toward the far side.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.92f),
                            Color.Black.copy(alpha = 0.62f),
                            Color.Black.copy(alpha = 0.18f)
                        )
                    )
                )
            )

            // The vertical scrim ends in solid black, so the bottom of the image blends into the
            // black screen background that the content continues on.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.15f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.84f),
                            Color.Black
                        )
                    )
                )
            )

            // The poster card shows only in landscape. The 4dp inner padding leaves a framed
            // margin inside the 1dp border, and the image uses a 10dp corner radius to sit inside
            // the 14dp outer shape.
            if (isLandscape) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 42.dp, end = horizontalPadding)
                        .width(170.dp)
                        .height(255.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF121214))
                        .border(1.dp, Color.White.copy(alpha = 0.28f), RoundedCornerShape(14.dp))
                        .padding(4.dp)
                ) {
                    AsyncImage(
                        model = movie.posterURL ?: movie.backdropURL,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop
                    )
                    // Adds a light shade over the bottom third of the poster.
                    Box(
                        modifier = Modifier.fillMaxSize().background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.32f)
                                )
                            )
                        )
                    )
                }
            }
        }

        // The content column scrolls over the fixed backdrop. The spacer pushes the title down so
        // it overlaps the lower part of the image: 210dp of a 430dp backdrop in landscape, 180dp
        // of 280dp in portrait.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState)) {
            Spacer(modifier = Modifier.height(if (isLandscape) 210.dp else 180.dp))

            Column(
                modifier = Modifier.padding(horizontal = horizontalPadding, vertical = 0.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = movie.name,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each null metadata field shows placeholder text, so the row always has four
                    // entries separated by dots.
                    Text(
                        text = movie.year ?: "Year unavailable",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(text = "•", color = Color.White.copy(alpha = 0.6f), fontSize = 8.sp)
                    Text(
                        text = movie.runtime ?: "Runtime unavailable",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(text = "•", color = Color.White.copy(alpha = 0.6f), fontSize = 8.sp)
                    Text(
                        text = movie.genre ?: "Movies",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(text = "•", color = Color.White.copy(alpha = 0.6f), fontSize = 8.sp)

                    // The rating is grouped with its star icon in a tighter inner row, giving 2dp
                    // spacing instead of the outer 6dp.
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Filled.Star,
                            contentDescription = null,
                            modifier = Modifier.size(8.dp),
                            tint = Color(0xFF00C6FF)
                        )
                        Text(
                            text = movie.rating ?: "Not rated",
                            color = Color(0xFF00C6FF),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                // In landscape the summary takes 60% of the width, leaving the right side to the
                // backdrop and poster card. The text is cut off after four lines.
                Text(
                    text = movie.summary ?: "No summary provided for this movie.",
                    modifier = Modifier.padding(top = 2.dp).fillMaxWidth(if (isLandscape) 0.6f else 1.0f),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 9.sp,
                    lineHeight = 14.sp,
                    maxLines = 4
                )

                // Any positive saved position counts as progress. It switches the primary button
                // to RESUME and reveals the RESTART button.
                val hasProgress = savedPosition > 0L
                val buttonShape = RoundedCornerShape(8.dp)
                Row(
                    modifier = Modifier.padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The primary button carries playFocusRequester, which is the node the launch
                    // effect focuses. Its click passes savedPosition only when it is positive,
                    // otherwise 0. For example, a stored 90000 resumes at 90000, while 0 or a
                    // negative value starts from the beginning.
                    AkiTVFocusWrapper(
                        modifier = Modifier.height(36.dp).width(140.dp).focusRequester(playFocusRequester),
                        onClick = {
                            viewModel.selectMovie(movie, if (hasProgress) savedPosition else 0L)
                        },
                        shape = buttonShape
                    ) { focused ->
                        Row(
                            modifier = Modifier.fillMaxSize().background(
                                if (focused) AkiTVFocusStyle.focusedSurface else AkiTVFocusStyle.surface
                            ),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = if (hasProgress) Icons.Filled.History else Icons.Filled.PlayArrow,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color.White
                            )
                            Text(
                                text = if (hasProgress) "RESUME" else "PLAY",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }

                    // RESTART exists only when there is progress, and it always starts playback at
                    // 0 regardless of the stored position.
                    if (hasProgress) {
                        AkiTVFocusWrapper(
                            modifier = Modifier.height(36.dp).width(140.dp),
                            onClick = { viewModel.selectMovie(movie, 0L) },
                            shape = buttonShape
                        ) { focused ->
                            Row(
                                modifier = Modifier.fillMaxSize().background(
                                    if (focused) AkiTVFocusStyle.focusedSurface else AkiTVFocusStyle.surface
                                ),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "RESTART",
                                    color = Color.White,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Black
                                )
                            }
                        }
                    }

                    // Collecting favoriteMovieIDs as state subscribes this screen to the set. When
                    // toggleMovieFavorite changes it, the star icon and its tint recompose without
                    // any local flag.
                    val isFavorite = viewModel.favoriteMovieIDs.collectAsState().value.contains(movie.id)

                    AkiTVFocusWrapper(
                        modifier = Modifier.size(36.dp),
                        onClick = { viewModel.toggleMovieFavorite(movie.id) },
                        shape = CircleShape
                    ) { focused ->
                        Box(
                            modifier = Modifier.fillMaxSize().background(
                                if (focused) AkiTVFocusStyle.focusedSurface else AkiTVFocusStyle.surface,
                                CircleShape
                            ),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = if (isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = if (isFavorite) AkiTVFocusStyle.cyan else Color.White
                            )
                        }
                    }
                }
            }

            // The watchlist control is built from the same movie. It sits outside the padded
            // column, so any horizontal inset comes from the button itself.
            WatchlistEntryButton(entry = WatchlistEntry.from(movie))

            // Splits the cast string on commas, trims each name and drops blanks. For example, "A,
            // B,, C " becomes [A, B, C]. A null cast yields an empty list, which hides the whole
            // section.
            val castActors = movie.cast?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?: emptyList()

            if (castActors.isNotEmpty()) {
                Column(modifier = Modifier.padding(top = 20.dp)) {
                    Text(
                        text = "Cast & Crew",
                        modifier = Modifier.padding(horizontal = horizontalPadding),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = horizontalPadding),
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // Creates one lazy item per parsed name, and each item reads its entry
                        // from castActors by index.
                        items(castActors.size, contentType = MovieCastContentType(MovieCastNullContentType, castActors)) { index ->
                            MovieCastItemContent(castActors).invoke(this, index)
                        }
                    }
                }
            }

            // The similar-movies section carries the 118dp bottom padding. When there are no
            // matches, the scroll content ends right after the cast row with no extra space.
            if (similarMovies.isNotEmpty()) {
                Column(modifier = Modifier.padding(top = 20.dp, bottom = 118.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "Similar Movies",
                        modifier = Modifier.padding(horizontal = horizontalPadding),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The card row is inset 4dp less than the text above it, the same offset the
                    // back-button row uses at its start, and adds no spacing between cards.
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = horizontalPadding - 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        // A similar movie opens its own details.
                        items(similarMovies.size, contentType = MovieCardContentType(MovieCardNullContentType, similarMovies)) { index ->
                            MovieCardItemContent(similarMovies, viewModel).invoke(this, index)
                        }
                    }
                }
            }
        }

        // The back row lives outside the scrolling column, so it stays pinned 20dp from the top
        // while the content scrolls beneath it.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = horizontalPadding - 4.dp, top = 20.dp, end = horizontalPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back navigation is left entirely to the caller's onBack. This screen does not touch
            // the view model when going back.
            AkiTVFocusWrapper(modifier = Modifier.size(36.dp), onClick = onBack, shape = CircleShape) { focused ->
                Box(
                    modifier = Modifier.fillMaxSize().background(
                        if (focused) AkiTVFocusStyle.focusedSurface else AkiTVFocusStyle.surface,
                        CircleShape
                    ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}
