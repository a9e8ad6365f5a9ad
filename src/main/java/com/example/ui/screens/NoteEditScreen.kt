/*
 * Edits a note, or a new one when none is given, and defines the checklist text format that other
 * screens parse. Each field is copied from the note into saveable state once, so edits survive
 * configuration changes, and they reach the view model only through Save's call to saveNote. Back
 * only navigates to the list and leaves unsaved changes behind. Checklist items are parsed from
 * content on each recomposition and written back after every change. Folder, colour and a two-step
 * date-then-time reminder dialog are driven by flag and nullable state at the end.
 */
package com.example.ui.screens

import android.content.Intent
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.entity.NoteEntity
import com.example.data.model.StringsHelper
import com.example.data.model.ThemeColorPalette
import com.example.ui.MainViewModel
import com.example.ui.Screen
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** One item of a checklist note. */
data class ChecklistItem(val text: String, val checked: Boolean = false)

/**
 * A checklist note (noteType "checklist") keeps its items in content, one a line: "[ ] item" or
 * "[x] item" when ticked. A line without either mark (plain text) reads as an unticked item.
 */
fun parseChecklist(content: String): List<ChecklistItem> = content.lines().filter { it.isNotBlank() }.map {
    // Marks need their trailing space: '[x]milk' has none and becomes the unticked item '[x]milk'.
    // Text after a mark is kept as written, while unmarked lines are trimmed. Blank lines were
    // already dropped, so they never become items.
    when {
        it.startsWith("[x] ") -> ChecklistItem(it.drop(4), true)
        it.startsWith("[ ] ") -> ChecklistItem(it.drop(4))
        else -> ChecklistItem(it.trim())
    }
}

/**
 * Inverse of parseChecklist for marked lines: the items 'milk' (ticked) and 'eggs' give '[x]
 * milk\n[ ] eggs', and an empty list gives an empty string. Item text must hold no line break, or
 * parsing would split it into two items.
 */
fun checklistToContent(items: List<ChecklistItem>): String =
    items.joinToString("\n") { (if (it.checked) "[x] " else "[ ] ") + it.text }

/** The note as plain text, for sharing, copying, the QR code and the PDF. */
fun noteAsText(title: String, content: String): String =
    listOf(title.trim(), content.trim()).filter { it.isNotEmpty() }.joinToString("\n\n")

/** Light note backgrounds; the first three are those of the seed notes. */
val noteColors = listOf("#FFFFFF", "#E0F2F1", "#FFF9C4", "#FFE0B2", "#FFCDD2", "#E1BEE7", "#BBDEFB", "#C8E6C9")

/**
 * A round swatch of a colour, sized in dp. Selection thickens the border from 1 to 3 dp and turns
 * it from grey to the theme's primary colour.
 */
@Composable
internal fun ColorDot(hex: String, size: Int = 20, selected: Boolean = false, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(size.dp)
            .background(ThemeColorPalette.getColor(hex), CircleShape)
            .border(if (selected) 3.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else Color.Gray, CircleShape)
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteEditScreen(viewModel: MainViewModel, noteToEdit: NoteEntity?) {
    // Language and font size are read as state, so labels and text sizes update while editing.
    // Folders start empty until the Flow first emits.
    val language by viewModel.preferencesManager.language.collectAsState()
    val fontSize by viewModel.preferencesManager.fontSize.collectAsState()
    val folders by viewModel.foldersFlow.collectAsState(initial = emptyList())
    val context = LocalContext.current
    fun s(key: String) = StringsHelper.get(key, language)

    // A new note takes the NoteEntity defaults. Its id stays 0, which the trash button uses to
    // tell that it was never saved.
    val note = noteToEdit ?: NoteEntity()
    var title by rememberSaveable { mutableStateOf(note.title) }
    // A checklist's items live here in their stored text form, so every field is a plain value.
    var content by rememberSaveable { mutableStateOf(note.content) }
    var noteType by rememberSaveable { mutableStateOf(note.noteType) }
    var folderId by rememberSaveable { mutableStateOf(note.folderId) }
    var colorHex by rememberSaveable { mutableStateOf(note.colorHex) }
    var isStarred by rememberSaveable { mutableStateOf(note.isStarred) }
    var isLocked by rememberSaveable { mutableStateOf(note.isLocked) }
    var reminderTime by rememberSaveable { mutableStateOf(note.reminderTime) }
    var tags by rememberSaveable { mutableStateOf(note.tags) }
    // Typed text of the tag and item fields, kept apart from tags and content until the add button
    // is pressed.
    var newTag by rememberSaveable { mutableStateOf("") }
    var newItem by rememberSaveable { mutableStateOf("") }
    // Dialog flags use plain remember, so they are lost when the activity is recreated, while the
    // edits above survive.
    var showFolders by remember { mutableStateOf(false) }
    var showColors by remember { mutableStateOf(false) }
    var showDate by remember { mutableStateOf(false) }
    // Non-null only between the two reminder steps. It holds the day chosen in the date picker, as
    // UTC midnight millis, until a time is picked.
    var pickedDate by remember { mutableStateOf<Long?>(null) }

    val isChecklist = noteType == "checklist"
    // Parsed from content on every recomposition. The handlers below identify items by their index
    // in this list.
    val items = if (isChecklist) parseChecklist(content) else emptyList()
    // Tags are split on commas, trimmed, and blanks dropped: 'a, ,b' gives 'a' and 'b'.
    val tagList = tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    fun setItems(list: List<ChecklistItem>) { content = checklistToContent(list) }
    // For saving and sharing, checklist items with blank text are dropped. The on-screen list
    // keeps them while editing. Plain notes pass through unchanged.
    fun finalContent() = if (isChecklist) checklistToContent(items.filter { it.text.isNotBlank() }) else content
    val back = { viewModel.navigateTo(Screen.NOTES_LIST) }
    // System back goes to the list like the toolbar arrow, without saving.
    BackHandler(onBack = back)

    // Share sends the current unsaved title and content, not the stored note. Trash acts on the
    // note as it was loaded, then leaves the screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = emptyComposable,
                navigationIcon = { IconButton(onClick = back) { editScreenBackIcon() } },
                actions = {
                    IconButton(onClick = { showFolders = true }) { folderIcon() }
                    IconButton(onClick = { showColors = true }) { paletteIcon() }
                    IconButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, noteAsText(title, finalContent()))
                        context.startActivity(Intent.createChooser(send, s("share_note")))
                    }) { shareIcon() }
                    IconButton(onClick = {
                        // A note never saved has nothing to move.
                        if (note.id != 0L) viewModel.moveToTrash(note)
                        back()
                    }) { trashIcon() }
                    TextButton(onClick = {
                        viewModel.saveNote(title, finalContent(), folderId, colorHex, isStarred, reminderTime, tags, noteType, isLocked)
                    }) { Text(s("save"), color = Color.White) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primary)
            )
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text(s("title_hint")) },
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = (fontSize.textSp + 4).sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.fillMaxWidth()
            )
            // Switching to text keeps only the item texts, one per line. Switching to a checklist
            // parses the text, so each non-blank line becomes an item, unticked unless it already
            // starts with '[x] '. Tapping the chip that is already selected does nothing.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !isChecklist, onClick = {
                    if (isChecklist) { content = items.joinToString("\n") { it.text }; noteType = "text" }
                }, label = { Text(s("normal_note")) })
                FilterChip(selected = isChecklist, onClick = {
                    if (!isChecklist) { content = checklistToContent(parseChecklist(content)); noteType = "checklist" }
                }, label = { Text(s("checklist")) })
            }
            if (isChecklist) {
                val itemStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = fontSize.textSp.sp, color = MaterialTheme.colorScheme.onSurface)
                // Each edit rebuilds the whole list with one item changed by index and stores it
                // back as content, which leads to a fresh parse.
                items.forEachIndexed { i, item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = item.checked,
                            onCheckedChange = { c -> setItems(items.mapIndexed { j, it -> if (j == i) it.copy(checked = c) else it }) },
                            modifier = Modifier.semantics { contentDescription = item.text }
                        )
                        // An item cleared to empty survives as the line '[ ] ', so it stays on
                        // screen until saving drops it.
                        BasicTextField(
                            value = item.text,
                            // Long items wrap; a line break would split the stored item, so it becomes a space.
                            onValueChange = { v -> setItems(items.mapIndexed { j, it -> if (j == i) it.copy(text = v.replace('\n', ' ')) else it }) },
                            textStyle = itemStyle,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                // Adds a trimmed item at the end. A blank entry adds nothing, but the field is
                // cleared either way.
                OutlinedTextField(
                    value = newItem,
                    onValueChange = { newItem = it },
                    label = { Text(s("add_item")) },
                    singleLine = true,
                    trailingIcon = {
                        IconButton(onClick = {
                            if (newItem.isNotBlank()) setItems(items + ChecklistItem(newItem.trim()))
                            newItem = ""
                        }) { checkIcon() }
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                // Plain notes edit content directly, line breaks included.
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    label = { Text(s("note_hint")) },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = fontSize.textSp.sp),
                    minLines = 6,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Star and lock only change local flags, which are saved with everything else.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = isStarred,
                    onClick = { isStarred = !isStarred },
                    label = { Text(s("starred")) },
                    leadingIcon = { Icon(if (isStarred) Icons.Default.Star else Icons.Default.StarBorder, null) }
                )
                FilterChip(
                    selected = isLocked,
                    onClick = { isLocked = !isLocked },
                    label = { Text(s("note_lock")) },
                    leadingIcon = { Icon(Icons.Default.Lock, null) }
                )
            }
            // The folder icon takes the chosen folder's colour, or grey when no folder matches the
            // id.
            Row(verticalAlignment = Alignment.CenterVertically) {
                val folder = folders.find { it.id == folderId }
                Icon(Icons.Default.Folder, null, tint = folder?.let { ThemeColorPalette.getColor(it.colorHex) } ?: Color.Gray)
                Text(folder?.name ?: s("no_folder"), Modifier.padding(start = 8.dp))
                Spacer(Modifier.width(24.dp))
                ColorDot(colorHex)
                Text(s("sort_color"), Modifier.padding(start = 8.dp))
            }
            // With a reminder set, the chip shows it and a clear button sets it back to null.
            // Tapping the chip starts the date step.
            Row(verticalAlignment = Alignment.CenterVertically) {
                val time = reminderTime
                AssistChip(
                    onClick = { showDate = true },
                    label = {
                        Text(if (time == null) s("set_reminder") else SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(time)))
                    },
                    leadingIcon = { Icon(Icons.Default.Alarm, null) }
                )
                if (time != null) TextButton(onClick = { reminderTime = null }) { Text(s("clear_reminder")) }
            }
            // Tapping a tag chip removes it and rewrites tags joined by ', ': removing 'b' from
            // 'a,b,c' stores 'a, c'. List minus drops only the first equal entry if the stored
            // string holds duplicates.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                tagList.forEach { tag ->
                    InputChip(
                        selected = false,
                        onClick = { tags = (tagList - tag).joinToString(", ") },
                        label = { Text(tag) },
                        trailingIcon = removeTagIcon
                    )
                }
            }
            // Adding merges the new tags and removes duplicates: tags 'a, b' plus input 'b, c'
            // store 'a, b, c'.
            OutlinedTextField(
                value = newTag,
                onValueChange = { newTag = it },
                label = { Text(s("add_tag")) },
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = {
                        // Tags are stored comma-separated, so a comma in the input gives several tags.
                        tags = (tagList + newTag.split(",").map { it.trim() }.filter { it.isNotEmpty() }).distinct().joinToString(", ")
                        newTag = ""
                    }) { addTagIcon() }
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }

    // Offers 'no folder' first as a null entry. Choosing a row sets folderId and closes the
    // dialog, while Cancel keeps the old choice.
    if (showFolders) {
        AlertDialog(
            onDismissRequest = { showFolders = false },
            title = { Text(s("folder")) },
            text = {
                Column {
                    (listOf(null) + folders).forEach { folder ->
                        Row(
                            Modifier.fillMaxWidth().clickable { folderId = folder?.id; showFolders = false },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A null onClick leaves the tap to the whole row.
                            RadioButton(selected = folderId == folder?.id, onClick = null)
                            Text(folder?.name ?: s("no_folder"), Modifier.padding(start = 8.dp))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showFolders = false }) { Text(s("cancel")) } }
        )
    }

    if (showColors) {
        AlertDialog(
            onDismissRequest = { showColors = false },
            title = { Text(s("sort_color")) },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The selected swatch is found by comparing hex ignoring case, so a stored
                    // '#ffffff' still marks white. Picking stores the list's upper-case form.
                    noteColors.forEach { hex ->
                        ColorDot(hex, 28, hex.equals(colorHex, ignoreCase = true),
                            Modifier.testTag(hex).clickable { colorHex = hex; showColors = false })
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showColors = false }) { Text(s("cancel")) } }
        )
    }

    if (showDate) {
        // The date picker counts in UTC days: start it on the local day of the reminder (or today).
        val start = Calendar.getInstance().apply { reminderTime?.let { timeInMillis = it } }
        val utcStart = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // clear() zeroes the time fields, so utcStart is UTC midnight of the reminder's local
            // calendar day. A late-night reminder in a zone east of UTC therefore still opens on
            // its local date.
            clear()
            set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))
        }
        // Created anew each time the dialog opens, so the picker always starts from the current
        // reminder.
        val dateState = rememberDatePickerState(initialSelectedDateMillis = utcStart.timeInMillis)
        // OK passes the selected day on to the time step. If no day is selected, pickedDate stays
        // null and the time step does not open.
        DatePickerDialog(
            onDismissRequest = { showDate = false },
            confirmButton = {
                TextButton(onClick = { pickedDate = dateState.selectedDateMillis; showDate = false }) { Text(s("ok")) }
            },
            dismissButton = { TextButton(onClick = { showDate = false }) { Text(s("cancel")) } }
        ) {
            DatePicker(dateState, title = { Text(s("select_date"), Modifier.padding(start = 24.dp, top = 16.dp)) })
        }
    }

    // The time step opens on the reminder's local hour and minute, or on the current time, in the
    // device's 12- or 24-hour format.
    pickedDate?.let { date ->
        val start = Calendar.getInstance().apply { reminderTime?.let { timeInMillis = it } }
        val timeState = rememberTimePickerState(
            start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), DateFormat.is24HourFormat(context)
        )
        // Cancel or dismiss drops the picked day and leaves reminderTime unchanged.
        AlertDialog(
            onDismissRequest = { pickedDate = null },
            title = { Text(s("select_time")) },
            text = { TimePicker(timeState) },
            confirmButton = {
                TextButton(onClick = {
                    val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = date }
                    reminderTime = Calendar.getInstance().apply {
                        // The UTC day fields are combined with the picked hour and minute in the
                        // local zone, so a date plus 08:30 gives 08:30 local time on that date.
                        // clear() zeroes the seconds and milliseconds.
                        clear()
                        set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), timeState.hour, timeState.minute)
                    }.timeInMillis
                    pickedDate = null
                }) { Text(s("ok")) }
            },
            dismissButton = { TextButton(onClick = { pickedDate = null }) { Text(s("cancel")) } }
        )
    }
}
