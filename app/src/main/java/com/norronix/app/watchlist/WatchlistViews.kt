/*
 * Compose UI for a watchlist held in the store from WatchlistStore.get(context). It provides a
 * per-title add/remove button, a list dialog, a title resolver and a language-preference editor.
 * The buttons and the resolver collect store.entries as state, so any change to the store's
 * entries redraws them. State is passed down as MutableState holders into content builders, and
 * the small internal factories turn those holders into click and change callbacks. Store failures
 * are caught and stored as an error string, which WatchlistError shows until the user clears it.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.window.DialogProperties
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable fun WatchlistEntryButton(entry: WatchlistEntry) {
    // found is the first stored entry for which WatchlistEntry.matches returns true. It decides
    // both the label and what a click does. The store is remembered once per composition, so the
    // refresh effect keyed on it below runs only once.
    val context = LocalContext.current; val store = remember { WatchlistStore.get(context) }; val entries by store.entries.collectAsState(); val scope = rememberCoroutineScope(); var editing by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }; var busy by remember { mutableStateOf(false) }; val found = entries.firstOrNull { it.matches(entry) }
    // A failed refresh puts its message in error; an exception with a null message leaves error
    // null, so no dialog appears.
    LaunchedEffect(store) { try { store.refresh() } catch (e: Exception) { error = e.message } }
    // When there is no match, the click only opens the editor for a new entry. When there is a
    // match, it removes that entry by id at once, with no confirmation, and busy keeps the button
    // disabled until the removal finishes.
    OutlinedButton(onClick = { if (found == null) editing = true else scope.launch { busy = true; try { store.remove(found.id) } catch (e: Exception) { error = e.message } finally { busy = false } } }, enabled = !busy) { Text(if (found != null) "Remove from Watchlist" else "Add to Watchlist") }
    // The editor opens with isNew = true and no language options, and dismissing it just clears
    // editing.
    if (editing) WatchlistEditor(entry, true, onDismiss = { editing = false })
    WatchlistError(error) { error = null }
}
@Composable fun WatchlistAccessButton(movies: List<Movie>, series: List<Series>, onMovie: (Movie) -> Unit, onSeries: (Series) -> Unit) {
    // These are plain MutableState holders rather than delegated vars, so the same objects can be
    // handed to the content builder, which reads and writes them directly.
    val context = LocalContext.current; val store = remember { WatchlistStore.get(context) }; val entries = store.entries.collectAsState(); val scope = rememberCoroutineScope(); val open = remember { mutableStateOf(false) }; val searching = remember { mutableStateOf(false) }; val editing = remember { mutableStateOf<WatchlistEntry?>(null) }; val error = remember { mutableStateOf<String?>(null) }; val loading = remember { mutableStateOf(false) }; val busy = remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open.value = true }) { Text("Watchlist") }
    // The effect sits inside the if, so it leaves composition whenever the list closes or the
    // resolver opens, and runs again on return. Each showing of the list therefore refreshes it,
    // with loading true meanwhile and a fallback message when the exception has none.
    if (open.value && !searching.value) LaunchedEffect(store) { loading.value = true; try { store.refresh() } catch (e: Exception) { error.value = e.message ?: "Unable to load watchlist." } finally { loading.value = false } }
    // The list dialog and the resolver never show together: searching swaps one for the other
    // while open stays true, so closing the resolver brings the list back.
    if (open.value && !searching.value) Dialog({ open.value = false }) { Surface(shape = MaterialTheme.shapes.large) { WatchlistAccessButtonContent(context, scope, searching, loading, entries, movies, series, onMovie, onSeries, open, error, busy, editing, store) } }
    if (open.value && searching.value) WatchlistResolverDialog(movies, series) { searching.value = false }
    // An existing entry is edited with isNew = false, which titles the editor as a language
    // preference; dismissing clears editing.
    editing.value?.let { item -> WatchlistEditor(item, false, onDismiss = { editing.value = null }) }
    WatchlistError(error.value) { error.value = null }
}
/**
 * languages defaults to empty, so callers that pass none get only the free-text language field.
 */
@Composable private fun WatchlistEditor(entry: WatchlistEntry, isNew: Boolean, languages: List<WatchlistLanguageOption> = emptyList(), onDismiss: () -> Unit) {
    // lang is keyed on entry.id, so it resets to the entry's stored preference (or empty) when a
    // different entry is shown. For the same entry, typed text is kept across recompositions.
    val context = LocalContext.current; val store = remember { WatchlistStore.get(context) }; val scope = rememberCoroutineScope(); val lang = remember(entry.id) { mutableStateOf(entry.preferredLanguage.orEmpty()) }; val busy = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
    // Dismissing is ignored while saving, and the editor closes only after a successful save.
    AlertDialog({ if (!busy.value) onDismiss() }, properties = FieldDialog, confirmButton = { TextButton({ scope.launch { saveWatchlistEntry(isNew, store, entry, onDismiss, busy, lang, error) } }, enabled=!busy.value) { WatchlistEditorButtonText(busy) } }, dismissButton = { TextButton(onDismiss, enabled=!busy.value) { Text("Cancel") } }, title = { Text(if (isNew) "Add to Watchlist" else "Language preference") }, text = { Column(Modifier.heightIn(max=360.dp).verticalScroll(rememberScrollState())) { Text(entry.title); languages.forEach { TextButton({ lang.value=it.name }) { WatchlistLanguageOptionLabel(it) } }; OutlinedTextField(lang.value, { lang.value=it }, label={Text("Preferred language")}, singleLine=true); Text("You can save a preference even when provider audio languages are unknown."); error.value?.let { Text(it, color=MaterialTheme.colorScheme.error) } } })
}
/**
 * A null error shows nothing; both the OK button and dismissing the dialog call clear.
 */
@Composable private fun WatchlistError(error: String?, clear: () -> Unit) { if (error!=null) AlertDialog(clear, confirmButton={TextButton(clear){Text("OK")}}, title={Text("Watchlist")}, text={Text(error)}) }
@Composable private fun WatchlistResolverDialog(movies: List<Movie>, series: List<Series>, onDismiss: () -> Unit) {
    // candidates is keyed on resolver, which is rebuilt when movies or series change, so earlier
    // results are dropped along with it. The typed title, year, kind and chosen entry survive that
    // rebuild.
    val resolver = remember(movies, series) { WatchlistTitleResolver(movies, series) }; val context = LocalContext.current; val store = remember { WatchlistStore.get(context) }; val entries = store.entries.collectAsState(); val title = remember { mutableStateOf("") }; val year = remember { mutableStateOf("") }; val kind = remember { mutableStateOf<String?>(null) }; val candidates = remember(resolver) { mutableStateOf<WatchlistTitleResolution?>(null) }; val error = remember { mutableStateOf<String?>(null) }; val entry = remember { mutableStateOf<WatchlistEntry?>(null) }; val langs = remember { mutableStateOf<List<WatchlistLanguageOption>>(emptyList()) }
    // WatchlistDialogContent returns a composable lambda, which the trailing () invokes inside the
    // surface.
    Dialog(onDismiss, FieldDialog) { Surface(shape=MaterialTheme.shapes.large) { WatchlistDialogContent(title, year, kind, resolver, candidates, error, entries, entry, langs, onDismiss)() } }
    // Once the content sets entry, the editor opens as a new entry with the options gathered in
    // langs. Dismissing it only clears entry, leaving the resolver open behind it.
    entry.value?.let { WatchlistEditor(it, true, langs.value, { entry.value=null }) }
    WatchlistError(error.value) { error.value=null }
}

/**
 * The dialogs with text fields size themselves (the resolver caps its width at 640dp): the platform's default dialog
 * width is not used, under which Robolectric's host never settles once such a dialog opens at a TV-wide screen.
 */
private val FieldDialog = DialogProperties(usePlatformDefaultWidth = false)

/** The list and resolver's button words. */
internal object L10n { const val open = "Open"; const val remove = "Remove"; const val actionFailed = "Unable to update watchlist." }

/**
 * These factories capture a state holder and return the callback that writes it, so content
 * builders can take ready-made handlers.
 */
internal fun TitleChange(state: MutableState<String>): (String) -> Unit = { state.value = it }
internal fun YearChange(state: MutableState<String>): (String) -> Unit = { state.value = it }
internal fun KindSelectAction(kind: String?, kindState: MutableState<String?>): () -> Unit = { kindState.value = kind }
/**
 * For example, name English with evidence PROVIDER_LABEL gives "English (provider label)"; any
 * other evidence gives the bare name.
 */
internal fun WatchlistLanguageLabel(option: WatchlistLanguageOption) = option.name + if (option.evidence == WatchlistLanguageEvidence.PROVIDER_LABEL) " (provider label)" else ""
/**
 * Maps lazy-list index i to items[i].id. Ids must be unique within the list, because Compose lazy
 * lists require distinct keys.
 */
internal fun WatchlistCandidateKey(items: List<WatchlistTitleCandidate>): (Int) -> Any = { items[it].id }
/**
 * Each click launches a new sync coroutine in the given scope, without waiting for an earlier one
 * to finish.
 */
internal fun WatchlistSyncClick(scope: CoroutineScope, sync: WatchlistCloudSync): () -> Unit = { scope.launch { sync.sync() } }
/**
 * Setting searching to true swaps the list dialog for the resolver in WatchlistAccessButton.
 */
internal fun WatchlistSearchClick(searching: MutableState<Boolean>): () -> Unit = { searching.value = true }
/**
 * Setting the flag to false removes whatever the flag gates from composition.
 */
internal fun WatchlistHideClick(visible: MutableState<Boolean>): () -> Unit = { visible.value = false }

/** One row per watchlist entry, keyed by its id. */
internal fun WatchlistLazyContent(
    entries: State<List<WatchlistEntry>>, movies: List<Movie>, series: List<Series>, onMovie: (Movie) -> Unit, onSeries: (Series) -> Unit,
    visible: MutableState<Boolean>, error: MutableState<String?>, busy: MutableState<Boolean>, editing: MutableState<WatchlistEntry?>, scope: CoroutineScope, store: WatchlistStore,
): LazyListScope.() -> Unit = {
    val items = entries.value
    items(items.size, key = { items[it].id }) { EntryItemContent(items, it, movies, series, onMovie, onSeries, visible, error, busy, editing, scope, store) }
}
