/*
 * Builds the main notes screen from the view model's flows and the user's display preferences. The
 * top bar swaps between a selection bar, with batch star, folder, trash and delete actions, and a
 * normal bar with search, sort and a menu. Below it come a row of date and tag filter chips and
 * then an empty-state message, a two-column grid or a single list. Each card's taps go through
 * small action holders that call the view model. A tap on a locked note fills the shared PIN
 * state, which makes the PIN dialog at the end appear, and emptying the trash goes through its own
 * confirm dialog.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.entity.FolderEntity
import com.example.data.entity.NoteEntity
import com.example.data.model.StringsHelper
import com.example.data.model.ThemeColorPalette
import com.example.ui.DateRangeFilter
import com.example.ui.MainViewModel
import com.example.ui.NoteFilter
import com.example.ui.Screen
import com.example.ui.SortOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every collected flow below triggers recomposition when it changes. Screen-local UI state lives
 * in remembered values, so it survives recomposition but starts over when the screen leaves the
 * composition.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun NotesListScreen(viewModel: MainViewModel, onOpenDrawer: () -> Unit) {
    val prefs = viewModel.preferencesManager
    val language by prefs.language.collectAsState()
    val fontSize by prefs.fontSize.collectAsState()
    val showDate by prefs.showDate.collectAsState()
    val showTitle by prefs.showTitle.collectAsState()
    val showText by prefs.showText.collectAsState()
    val showFolder by prefs.showFolder.collectAsState()
    val showFab by prefs.showFab.collectAsState()
    val isGridView by prefs.isGridView.collectAsState()
    val notes by viewModel.displayedNotes.collectAsState()
    // Until the first folder list arrives, folders is empty. In that time cards show no folder
    // label and the assign menu offers only the no-folder entry.
    val folders by viewModel.foldersFlow.collectAsState(initial = emptyList())
    val allTags by viewModel.allTagsFlow.collectAsState()
    // The State object itself is kept, not only its delegated value, so the click holders read
    // currentFilter.value at tap time rather than a value fixed when the card was composed.
    val currentFilterState = viewModel.currentFilter.collectAsState()
    val currentFilter by currentFilterState
    val selectedFolder by viewModel.selectedFolder.collectAsState()
    val selectedIds by viewModel.selectedNoteIds.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val sortOption by viewModel.sortOption.collectAsState()
    val dateRange by viewModel.dateRangeFilter.collectAsState()
    val selectedTag by viewModel.selectedTag.collectAsState()

    // Looks up a localized string by key for the current language. Because it reads language on
    // each call, text follows a language change on the next recomposition.
    fun s(key: String) = StringsHelper.get(key, language)

    // The PIN prompt for a locked note; NoteClickAction fills these.
    val noteToUnlock = remember { mutableStateOf<NoteEntity?>(null) }
    // These are plain MutableState objects rather than delegated vars, so the same instances can
    // be handed to the click holders and written from there.
    val enteredPin = remember { mutableStateOf("") }
    val pinError = remember { mutableStateOf(false) }
    // A query kept from before (e.g. back from a note) reopens the search field.
    var searchActive by remember { mutableStateOf(query.isNotEmpty()) }
    // Each dropdown and the trash confirm has its own flag. A menu item resets its flag before
    // running its action, so the menu closes even if the action changes the screen.
    var showSortMenu by remember { mutableStateOf(false) }
    var showMoreMenu by remember { mutableStateOf(false) }
    var showFolderMenu by remember { mutableStateOf(false) }
    var showDateMenu by remember { mutableStateOf(false) }
    var showEmptyTrashConfirm by remember { mutableStateOf(false) }

    // Selection mode is not stored separately: it is on whenever at least one id is selected.
    // Clearing the last selection therefore swaps the top bar back and brings back the FAB.
    val isSelectionMode = selectedIds.isNotEmpty()
    val inTrash = currentFilter == NoteFilter.TRASH
    // Rebuilt on every recomposition from the current folders. A note whose folderId has no
    // matching folder gets no folder label.
    val folderNames = folders.associate { it.id to it.name }
    // Created once, with the device's default locale at first composition. It uses day.month.year
    // and a 24-hour time, and does not follow later changes to the language preference.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }
    // Shared by both top bars, so the selection bar and the normal bar look the same.
    val barColors = TopAppBarDefaults.topAppBarColors(
        containerColor = MaterialTheme.colorScheme.primary,
        titleContentColor = Color.White,
        navigationIconContentColor = Color.White,
        actionIconContentColor = Color.White
    )

    // A local composable that reads fontSize, the visibility flags, selectedIds, inTrash and
    // folderNames from the enclosing screen. A tap runs onClick, a long press runs onSelect, and
    // the trailing buttons are either restore and delete (trash) or star.
    @Composable
    fun NoteItem(note: NoteEntity, onClick: () -> Unit, onSelect: () -> Unit, onStar: () -> Unit, onRestore: () -> Unit, onDelete: () -> Unit) {
        // The card background comes from the palette for the note's stored color value.
        val background = ThemeColorPalette.getColor(note.colorHex)
        // Base text size from preferences; the title uses base plus 2 and the date and folder line
        // use base minus 3. With a base of 16 that gives 18 for the title and 13 for the metadata.
        val sp = fontSize.textSp
        // Text color is picked from the background's luminance: above 0.5 gives black text,
        // otherwise white. A pale background near 0.9 therefore gets black, a dark one near 0.1
        // gets white. Selected notes get a 3 dp border in the primary color.
        Card(
            modifier = Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onSelect),
            colors = CardDefaults.cardColors(
                containerColor = background,
                contentColor = if (background.luminance() > 0.5f) Color.Black else Color.White
            ),
            border = if (note.id in selectedIds) BorderStroke(3.dp, MaterialTheme.colorScheme.primary) else null
        ) {
            Row(modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp)) {
                Column(modifier = Modifier.weight(1f).padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A blank title is skipped entirely rather than leaving an empty line.
                    if (showTitle && note.title.isNotBlank()) {
                        Text(note.title, fontSize = (sp + 2).sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    // A locked note keeps its text hidden until the PIN is given.
                    if (showText && note.isLocked) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp))
                            Text(s("note_locked"), fontSize = sp.sp, modifier = Modifier.padding(start = 4.dp))
                        }
                    } else if (showText && note.content.isNotBlank()) {
                        // Content is shown only when not blank and is cut to four lines with an
                        // ellipsis.
                        Text(note.content, fontSize = sp.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // updatedAt is treated as milliseconds since the epoch, as Date expects.
                        if (showDate) Text(dateFormat.format(Date(note.updatedAt)), fontSize = (sp - 3).sp)
                        // Null when the note has no folder or its folder id is not in folderNames;
                        // either way no label is drawn.
                        val folderName = note.folderId?.let { folderNames[it] }
                        if (showFolder && folderName != null) Text(folderName, fontSize = (sp - 3).sp, fontWeight = FontWeight.Medium)
                    }
                }
                // Trash items can only be restored or deleted, so the star button is replaced
                // here.
                if (inTrash) {
                    IconButton(onClick = onRestore, content = ListIcons.restoreNoteIcon)
                    IconButton(onClick = onDelete, content = ListIcons.deleteNoteIcon)
                } else {
                    // Starred notes get a filled star with a gold tint; others an outlined star in
                    // the card's content color.
                    IconButton(onClick = onStar) {
                        Icon(
                            if (note.isStarred) Icons.Default.Star else Icons.Default.StarBorder,
                            contentDescription = s("starred"),
                            tint = if (note.isStarred) Color(0xFFFFD700) else LocalContentColor.current
                        )
                    }
                }
            }
        }
    }

    Scaffold(
        topBar = {
            if (isSelectionMode) {
                // Selection bar: the title shows the count, the navigation icon clears the
                // selection, and select-all acts on the displayed notes only. If every displayed
                // note is already selected it clears instead; with no displayed notes, all() is
                // true, so it also clears.
                TopAppBar(
                    title = { Text("${selectedIds.size} ${s("selected_count")}", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    navigationIcon = { IconButton(onClick = viewModel::clearSelection, content = ListIcons.cancelSelectionIcon) },
                    actions = {
                        val allSelected = notes.all { it.id in selectedIds }
                        IconButton(onClick = { if (allSelected) viewModel.clearSelection() else viewModel.selectAll(notes.map { it.id }) }) {
                            Icon(Icons.Default.SelectAll, contentDescription = s(if (allSelected) "deselect_all" else "select_all"))
                        }
                        if (inTrash) {
                            // Deletes the whole selection permanently straight away; unlike
                            // emptying the trash, no confirm dialog is shown.
                            IconButton(onClick = viewModel::batchDeletePermanently) {
                                Icon(Icons.Default.DeleteForever, contentDescription = s("delete"))
                            }
                        } else {
                            // Stars the selection, or unstars it when every selected note is starred.
                            val star = !notes.filter { it.id in selectedIds }.all { it.isStarred }
                            // The star value is fixed at composition. For example, with three
                            // selected notes of which two are starred, not all are starred, so
                            // star is true and all three get starred; if all three were starred it
                            // is false and all get unstarred. If none of the selected ids are
                            // displayed, the filtered list is empty, all() is true, and star is
                            // false.
                            IconButton(onClick = { viewModel.batchToggleStar(star) }, content = ListIcons.starAllIcon)
                            Box {
                                IconButton(onClick = { showFolderMenu = true }) {
                                    Icon(Icons.Default.Folder, contentDescription = s("assign_folder"))
                                }
                                // The menu leads with a null entry labelled as no folder, so
                                // choosing it passes null to batchAssignFolder; the other entries
                                // pass their folder id.
                                DropdownMenu(expanded = showFolderMenu, onDismissRequest = { showFolderMenu = false }) {
                                    (listOf<FolderEntity?>(null) + folders).forEach { folder ->
                                        DropdownMenuItem(
                                            text = { Text(folder?.name ?: s("no_folder")) },
                                            onClick = {
                                                showFolderMenu = false
                                                viewModel.batchAssignFolder(folder?.id)
                                            }
                                        )
                                    }
                                }
                            }
                            // Moves the whole selection to the trash; this is the non-trash
                            // counterpart of the permanent delete above.
                            IconButton(onClick = viewModel::batchMoveToTrash) {
                                Icon(Icons.Default.Delete, contentDescription = s("move_to_trash"))
                            }
                        }
                    },
                    colors = barColors
                )
            } else {
                // Normal bar: the title area becomes the search field while search is active;
                // otherwise it shows the name of the current view.
                TopAppBar(
                    title = {
                        if (searchActive) {
                            // The FocusRequester is remembered inside the search branch, so it is
                            // recreated each time search opens. LaunchedEffect(Unit) then runs
                            // once per opening and moves focus into the field.
                            val focus = remember { FocusRequester() }
                            LaunchedEffect(Unit) { focus.requestFocus() }
                            // Every keystroke goes straight to setSearchQuery, and the field shows
                            // the query as it flows back from the view model.
                            TextField(
                                value = query,
                                onValueChange = viewModel::setSearchQuery,
                                placeholder = { Text(s("search_hint")) },
                                singleLine = true,
                                colors = TextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    focusedTextColor = Color.White,
                                    unfocusedTextColor = Color.White,
                                    cursorColor = Color.White,
                                    focusedIndicatorColor = Color.White,
                                    focusedPlaceholderColor = Color.White.copy(alpha = 0.7f),
                                    unfocusedPlaceholderColor = Color.White.copy(alpha = 0.7f)
                                ),
                                modifier = Modifier.fillMaxWidth().focusRequester(focus)
                            )
                        } else {
                            // The folder view shows the selected folder's name, falling back to
                            // the no-folder label when none is selected.
                            val title = when (currentFilter) {
                                NoteFilter.ALL -> s("notes")
                                NoteFilter.STARRED -> s("starred")
                                NoteFilter.REMINDERS -> s("reminders")
                                NoteFilter.TRASH -> s("trash")
                                NoteFilter.FOLDER -> selectedFolder?.name ?: s("no_folder")
                            }
                            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    },
                    navigationIcon = { IconButton(onClick = onOpenDrawer, content = ListIcons.menuIcon) },
                    actions = {
                        if (searchActive) {
                            // Closing search also clears the query, so the list is not left
                            // filtered by text the user can no longer see.
                            IconButton(
                                onClick = {
                                    viewModel.setSearchQuery("")
                                    searchActive = false
                                },
                                content = ListIcons.closeSearchIcon
                            )
                        } else {
                            IconButton(onClick = { searchActive = true }, content = ListIcons.searchIcon)
                        }
                        Box {
                            IconButton(onClick = { showSortMenu = true }, content = ListIcons.sortIcon)
                            DropdownMenu(expanded = showSortMenu, onDismissRequest = { showSortMenu = false }) {
                                // One item per SortOption entry, with the label key built from the
                                // lowercased enum name plus the prefix "sort_". The radio has no
                                // click handler of its own, so a tap anywhere on the row picks the
                                // option.
                                SortOption.entries.forEach { option ->
                                    DropdownMenuItem(
                                        text = { Text(s("sort_" + option.name.lowercase())) },
                                        leadingIcon = { RadioButton(selected = option == sortOption, onClick = null) },
                                        onClick = {
                                            showSortMenu = false
                                            viewModel.setSortOption(option)
                                        }
                                    )
                                }
                            }
                        }
                        Box {
                            IconButton(onClick = { showMoreMenu = true }, content = ListIcons.moreIcon)
                            DropdownMenu(expanded = showMoreMenu, onDismissRequest = { showMoreMenu = false }) {
                                // Local helper: every item in this menu closes the menu first and
                                // then runs its own action.
                                @Composable
                                fun MenuItem(text: String, icon: (@Composable () -> Unit)?, onClick: () -> Unit) =
                                    DropdownMenuItem(text = { Text(text) }, leadingIcon = icon, onClick = {
                                        showMoreMenu = false
                                        onClick()
                                    })
                                MenuItem(s("sync_now"), ListIcons.syncIcon) { viewModel.performCloudSync() }
                                MenuItem(s("restore_cloud"), ListIcons.restoreIcon) { viewModel.restoreFromCloud() }
                                MenuItem(s("settings"), ListIcons.settingsIcon) { viewModel.navigateTo(Screen.SETTINGS) }
                                if (inTrash) {
                                    // Only offered in the trash view. It opens the confirm dialog;
                                    // emptyTrash itself runs only from that dialog's confirm
                                    // button.
                                    MenuItem(s("empty_trash_action"), null) { showEmptyTrashConfirm = true }
                                }
                                // Copied into a local val because a delegated property cannot be
                                // smart-cast. The null check then holds inside the click lambda,
                                // and the folder is deleted at once without confirmation.
                                val folder = selectedFolder
                                if (currentFilter == NoteFilter.FOLDER && folder != null) {
                                    MenuItem("${s("delete")}: ${folder.name}", null) { viewModel.deleteFolder(folder.id) }
                                }
                            }
                        }
                    },
                    colors = barColors
                )
            }
        },
        floatingActionButton = {
            if (showFab && !inTrash && !isSelectionMode) {
                // Shown only when the preference is on, outside the trash and outside selection
                // mode. It opens the editor through openNoteForEdit with no note argument.
                FloatingActionButton(
                    onClick = { viewModel.openNoteForEdit() },
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = Color.White
                ) {
                    Icon(Icons.Default.Add, contentDescription = s("new_note"))
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The chip row scrolls sideways, so a long tag list stays on one line instead of
            // wrapping.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Box {
                    // The date chip counts as selected for any range other than ALL. Its label and
                    // each menu entry use the lowercased range name with the prefix "filter_".
                    FilterChip(
                        selected = dateRange != DateRangeFilter.ALL,
                        onClick = { showDateMenu = true },
                        label = { Text(s("filter_" + dateRange.name.lowercase())) },
                        leadingIcon = { Icon(Icons.Default.DateRange, contentDescription = s("date_filter"), modifier = Modifier.size(18.dp)) }
                    )
                    DropdownMenu(expanded = showDateMenu, onDismissRequest = { showDateMenu = false }) {
                        DateRangeFilter.entries.forEach { range ->
                            DropdownMenuItem(
                                text = { Text(s("filter_" + range.name.lowercase())) },
                                onClick = {
                                    showDateMenu = false
                                    viewModel.setDateRangeFilter(range)
                                }
                            )
                        }
                    }
                }
                // Shown while a tag is still chosen, so "all" can clear a tag that no note has any more.
                if (allTags.isNotEmpty() || selectedTag != null) {
                    // The "all" chip is selected when no tag is chosen and clears the tag. Tapping
                    // the chip of the tag already chosen also clears it, so each tag chip works as
                    // a toggle.
                    FilterChip(selected = selectedTag == null, onClick = { viewModel.setSelectedTag(null) }, label = { Text(s("all_tags")) })
                    allTags.forEach { tag ->
                        FilterChip(
                            selected = selectedTag == tag,
                            onClick = { viewModel.setSelectedTag(if (selectedTag == tag) null else tag) },
                            label = { Text("#$tag") }
                        )
                    }
                }
            }

            // The empty message depends only on the current view, so a search, date range or tag
            // that matches nothing still shows that view's message.
            if (notes.isEmpty()) {
                val emptyKey = when (currentFilter) {
                    NoteFilter.ALL -> "empty_notes"
                    NoteFilter.STARRED -> "empty_starred"
                    NoteFilter.REMINDERS -> "empty_reminders"
                    NoteFilter.TRASH -> "empty_trash"
                    NoteFilter.FOLDER -> "empty_folder"
                }
                Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    Text(s(emptyKey), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else if (isGridView) {
                // keyOf gets an id extractor that casts each item to NoteEntity, together with the
                // current notes. Its result is used as the item key with a non-null assertion.
                val keyOf = NotesGridKeyProvider({ (it as NoteEntity).id }, notes)
                // Always two fixed columns, whatever the screen width.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize().testTag("notes_grid"),
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are addressed by index: each takes one cell, and the content type
                    // comes from a provider built on a default that gives null for every item.
                    items(
                        count = notes.size,
                        key = { keyOf(it)!! },
                        span = NotesGridSpanProvider({ _, _ -> GridItemSpan(1) }, notes),
                        contentType = NotesGridContentTypeProvider(NotesGridDefaultContentType, notes)
                    ) { i ->
                        val note = notes[i]
                        // The grid holders capture the note, the viewModel and the isSelectionMode
                        // value from this composition. A change of selection mode therefore takes
                        // effect through recomposition, which builds new holders.
                        NoteItem(
                            note,
                            NotesGridClickAction(isSelectionMode, viewModel, note, currentFilterState, noteToUnlock, enteredPin, pinError),
                            NotesGridSelectAction(viewModel, note),
                            NotesGridStarAction(viewModel, note),
                            NotesGridRestoreAction(viewModel, note),
                            NotesGridDeleteAction(viewModel, note)
                        )
                    }
                }
            } else {
                // The list variant keys rows by note id, so row state follows a note when sorting
                // or filtering moves it.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().testTag("notes_list"),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(notes, key = { it.id }) { note ->
                        NoteItem(
                            note,
                            NoteClickAction(isSelectionMode, viewModel, note, currentFilterState, noteToUnlock, enteredPin, pinError),
                            NoteSelectAction(viewModel, note),
                            NoteStarAction(viewModel, note),
                            NoteRestoreAction(viewModel, note),
                            NoteDeleteAction(viewModel, note)
                        )
                    }
                }
            }
        }
    }

    // The dialog is shown whenever noteToUnlock holds a note; dismissing it or pressing cancel
    // clears it. The PIN text is not cleared here; the click holder resets it when the next prompt
    // opens.
    noteToUnlock.value?.let { note ->
        AlertDialog(
            onDismissRequest = { noteToUnlock.value = null },
            title = { Text(s("enter_pin"), fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // An edit is accepted only if the new text has at most four characters, all
                    // digits. For example, "12a" or "12345" is rejected and the field keeps its
                    // old value. An empty string passes, so the field can be cleared, and any
                    // accepted edit removes the error.
                    OutlinedTextField(
                        value = enteredPin.value,
                        onValueChange = {
                            if (it.length <= 4 && it.all(Char::isDigit)) {
                                enteredPin.value = it
                                pinError.value = false
                            }
                        },
                        label = ListIcons.pinLabel,
                        singleLine = true,
                        isError = pinError.value,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        visualTransformation = PasswordVisualTransformation()
                    )
                    if (pinError.value) {
                        Text(s("wrong_pin"), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (viewModel.verifyPin(enteredPin.value)) {
                        // Clearing the prompt before opening the note hides the dialog. On success
                        // the note is opened for viewing directly, skipping the locked check in
                        // the click holder.
                        noteToUnlock.value = null
                        viewModel.openNoteForView(note)
                    } else {
                        // A wrong PIN keeps the dialog and the typed digits. The error stays until
                        // the next accepted edit.
                        pinError.value = true
                    }
                }) { Text(s("ok")) }
            },
            dismissButton = { TextButton(onClick = { noteToUnlock.value = null }) { Text(s("cancel")) } }
        )
    }

    // Only the confirm button empties the trash; dismissing or cancelling just closes the dialog.
    if (showEmptyTrashConfirm) {
        AlertDialog(
            onDismissRequest = { showEmptyTrashConfirm = false },
            title = { Text(s("empty_trash_action"), fontWeight = FontWeight.Bold) },
            text = { Text(s("empty_trash_confirm")) },
            confirmButton = {
                TextButton(onClick = {
                    showEmptyTrashConfirm = false
                    viewModel.emptyTrash()
                }) { Text(s("delete"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showEmptyTrashConfirm = false }) { Text(s("cancel")) } }
        )
    }
}
