package com.norronix.app.watchlist

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import kotlinx.coroutines.launch

@Composable fun WatchlistEntryButton(entry: WatchlistEntry) {
    // found is recomputed on every entries emission, so the label follows store changes made
    // elsewhere.
    val context = LocalContext.current; val store = remember { WatchlistStore.get(context) }; val entries by store.entries.collectAsState(); val scope = rememberCoroutineScope(); var editing by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }; var busy by remember { mutableStateOf(false) }; val found = entries.firstOrNull { it.matches(entry) }
    LaunchedEffect(store) { try { store.refresh() } catch (e: Exception) { error = e.message } }
    // Adding goes through the editor, but removing happens directly. The button stays disabled
    // while removal runs, so repeated taps cannot stack removals.
    OutlinedButton(onClick = { if (found == null) editing = true else scope.launch { busy = true; try { store.remove(found) } catch (e: Exception) { error = e.message } finally { busy = false } } }, enabled = !busy) { Text(if (found != null) "Remove from Watchlist" else "Add to Watchlist") }
    if (editing) WatchlistEditor(entry, true, onDismiss = { editing = false })
    WatchlistError(error) { error = null }
}
@Composable fun WatchlistAccessButton(movies: List<Movie>, series: List<Series>, onMovie: (Movie) -> Unit, onSeries: (Series) -> Unit) {
    val context = LocalContext.current; val store = remember { WatchlistStore.get(context) }; val entries by store.entries.collectAsState(); val scope = rememberCoroutineScope(); var open by remember { mutableStateOf(false) }; var resolver by remember { mutableStateOf(false) }; var editing by remember { mutableStateOf<WatchlistEntry?>(null) }; var error by remember { mutableStateOf<String?>(null) }; var loading by remember { mutableStateOf(false) }; var resolving by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open = true }) { Text("Watchlist") }
    // This refresh reruns each time the list dialog enters composition, so reopening reloads
    // entries. A failure without a message gets a fixed fallback text.
    if (open && !resolver) LaunchedEffect(store) { loading = true; try { store.refresh() } catch (e: Exception) { error = e.message ?: "Unable to load watchlist." } finally { loading = false } }
    // A movie is matched by provider content id and then by series name. If neither matches, the
    // resolver opens while checkSource runs, and the editor follows only if it succeeds. A series
    // is matched only by name. Every item is disabled during the check, so only one runs at a
    // time.
    if (open && !resolver) Dialog({ open = false }) { Surface(shape = androidx.compose.material3.MaterialTheme.shapes.large) { Column { if (loading) Text("Loading"); entries.forEach { item -> TextButton({ if (item.type == "movie") movies.firstOrNull { it.id == item.providerContentId }?.let { open=false; onMovie(it) } ?: item.providerSeriesName.let { name -> series.firstOrNull { it.name == name }?.let { open=false; onSeries(it) } ?: run { resolver=true; scope.launch { resolving=true; try { store.checkSource(item); editing=item } catch (e: Exception) { error=e.message } finally { resolving=false } } } } else if (item.providerSeriesName!=null) series.firstOrNull { it.name==item.providerSeriesName }?.let { open=false; onSeries(it) } ?: run { resolver=true; editing=item } else { resolver=true; editing=item } }, enabled = !resolving) { Text(item.title) } } } } }
    // Closing the resolver leaves open set, which returns to the list dialog.
    if (open && resolver) WatchlistResolverDialog(movies, series) { resolver = false }
    editing?.let { item -> WatchlistEditor(item, false, onDismiss = { editing = null }) }
    WatchlistError(error) { error = null }
}
@Composable private fun WatchlistEditor(entry: WatchlistEntry, isNew: Boolean, languages: List<WatchlistLanguageOption> = emptyList(), onDismiss: () -> Unit) {
    // lang is keyed on entry.id, so switching entries resets the field to that entry's preference.
    val context = LocalContext.current; val store = remember { WatchlistStore.get(context) }; val scope = rememberCoroutineScope(); var lang by remember(entry.id) { mutableStateOf(entry.preferredLanguage.orEmpty()) }; var busy by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
    // Dismissing is ignored while saving, and the editor closes only after a successful save. A
    // blank language is stored as null.
    AlertDialog({ if (!busy) onDismiss() }, confirmButton = { TextButton({ scope.launch { busy=true; try { store.save(entry.copy(preferredLanguage=lang.ifBlank{null}), isNew); onDismiss() } catch (e: Exception) { error=e.message } finally { busy=false } } }, enabled=!busy) { Text(if (busy) "Saving..." else "Save") } }, dismissButton = { TextButton(onDismiss, enabled=!busy) { Text("Cancel") } }, title = { Text(if (isNew) "Add to Watchlist" else "Language preference") }, text = { Column(Modifier.heightIn(max=360.dp).verticalScroll(rememberScrollState())) { Text(entry.title); languages.forEach { TextButton({ lang=it.id }) { Text(it.displayName) } }; OutlinedTextField(lang, { lang=it }, label={Text("Preferred language")}, singleLine=true); Text("You can save a preference even when provider audio languages are unknown."); error?.let { Text(it, color=MaterialTheme.colorScheme.error) } } })
}
/**
 * Dismissing and OK both clear the error, which hides the dialog.
 */
@Composable private fun WatchlistError(error: String?, clear: () -> Unit) { if (error!=null) AlertDialog(clear, confirmButton={TextButton(clear){Text("OK")}}, title={Text("Watchlist")}, text={Text(error)}) }
@Composable private fun WatchlistResolverDialog(movies: List<Movie>, series: List<Series>, onDismiss: () -> Unit) {
    // Candidates reset whenever the resolver is rebuilt for new movie or series lists.
    val resolver = remember(movies, series) { WatchlistTitleResolver(movies, series) }; val context = LocalContext.current; val store = remember { WatchlistStore.get(context) }; val entries by store.entries.collectAsState(); var title by remember { mutableStateOf("") }; var year by remember { mutableStateOf("") }; var type by remember { mutableStateOf<String?>(null) }; var candidates by remember(resolver) { mutableStateOf<WatchlistTitleResolution?>(null) }; var error by remember { mutableStateOf<String?>(null) }; var entry by remember { mutableStateOf<WatchlistEntry?>(null) }; var langs by remember { mutableStateOf<List<WatchlistLanguageOption>>(emptyList()) }
    // The year is used only when it is exactly four digits ("1999" gives 1999, "99" gives null). A
    // single candidate is selected automatically. Existing entries can also be picked, and they
    // reopen the editor as new.
    Dialog(onDismiss) { Surface(shape=MaterialTheme.shapes.large) { Column(Modifier.verticalScroll(rememberScrollState())) { Text("Watchlist"); OutlinedTextField(title,{title=it}, label={Text("Title")}); OutlinedTextField(year,{year=it}, label={Text("Year")}); TextButton({type="movie"}){Text("Movie")}; TextButton({type="series"}){Text("Series")}; TextButton({ try { val r=resolver.resolve(type,title,year.takeIf{it.length==4}?.toIntOrNull()); candidates=r; if (r.candidates.size==1) entry=r.resolve(0) } catch (e: Exception) { error=e.message } }, enabled=title.isNotBlank()) { Text("Find match") }; candidates?.candidates?.forEachIndexed { i,c -> TextButton({ entry=candidates!!.resolve(i) }) { Text(c.reason) } }; entries.forEach { e -> TextButton({ entry=e }) { Text(e.title) } }; TextButton(onDismiss){Text("Close")} } } }
    entry?.let { WatchlistEditor(it, true, langs, { entry=null }) }
    WatchlistError(error) { error=null }
}
