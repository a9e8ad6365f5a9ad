/*
 * Draws the side drawer: a header with the app name and sync state, one entry per note filter with
 * its count, the folder list, and entries to add a folder and open settings. It holds no state of
 * its own. Every count, the current selection and the sync status arrive as parameters, and each
 * tap is reported back through the callbacks, so the caller owns navigation and syncing.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.entity.FolderEntity
import com.example.data.model.Language
import com.example.data.model.StringsHelper
import com.example.data.model.ThemeColorPalette
import com.example.ui.NoteFilter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun NavigationDrawerContent(
    currentFilter: NoteFilter,
    selectedFolder: FolderEntity?,
    notesCount: Int,
    starredCount: Int,
    remindersCount: Int,
    trashCount: Int,
    foldersList: List<FolderEntity>,
    language: Language,
    lastSyncMillis: Long,
    isSyncing: Boolean,
    customAppName: String?,
    onSelectFilter: (NoteFilter, FolderEntity?) -> Unit,
    onOpenSettings: () -> Unit,
    onPerformSync: () -> Unit,
    onRequestAddFolder: () -> Unit
) {
    // Local shorthand so every label is looked up in the current language.
    fun s(key: String) = StringsHelper.get(key, language)

    // The whole drawer scrolls, so a long folder list stays reachable on short screens.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primary)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives the text the row's leftover width, keeping the sync button at the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = customAppName ?: s("app_title"),
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                // A running sync takes precedence over the last sync time, and a time of 0 or less
                // counts as never synced. Otherwise the text is the last_sync label, a colon, then
                // day.month.year hours:minutes in the default locale.
                val syncText = when {
                    isSyncing -> s("sync_in_progress")
                    lastSyncMillis > 0 -> s("last_sync") + ": " +
                        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(lastSyncMillis))
                    else -> s("never_synced")
                }
                Text(text = syncText, color = Color.White, fontSize = 12.sp)
            }
            // Disabled while a sync runs, so a tap here cannot start a second one.
            IconButton(onClick = onPerformSync, enabled = !isSyncing) {
                Icon(Icons.Default.Sync, contentDescription = s("sync_now"), tint = Color.White)
            }
        }

        // Shared drawer row. A null count leaves out the badge, so only the four filter entries
        // show numbers.
        @Composable
        fun Item(label: String, icon: @Composable () -> Unit, selected: Boolean, count: Int? = null, onClick: () -> Unit) =
            NavigationDrawerItem(
                label = { Text(label) },
                icon = icon,
                badge = count?.let { { Text(it.toString()) } },
                selected = selected,
                onClick = onClick,
                modifier = Modifier.padding(horizontal = 12.dp)
            )

        // Wraps an icon as a slot with no content description, since the label beside it already
        // names the entry.
        fun vector(image: ImageVector): @Composable () -> Unit = { Icon(image, contentDescription = null) }

        // Each entry pairs a filter, its string key and its icon with a count. Choosing one of
        // these filters passes a null folder, which clears any folder selection.
        listOf(
            Triple(NoteFilter.ALL, "notes", Icons.Default.Description) to notesCount,
            Triple(NoteFilter.STARRED, "starred", Icons.Default.Star) to starredCount,
            Triple(NoteFilter.REMINDERS, "reminders", Icons.Default.Notifications) to remindersCount,
            Triple(NoteFilter.TRASH, "trash", Icons.Default.Delete) to trashCount
        ).forEach { (entry, count) ->
            Item(s(entry.second), vector(entry.third), currentFilter == entry.first, count) {
                onSelectFilter(entry.first, null)
            }
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text(
            text = s("folders"),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp)
        )
        foldersList.forEach { folder ->
            val dot: @Composable () -> Unit = {
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .background(ThemeColorPalette.getColor(folder.colorHex), CircleShape)
                )
            }
            // A folder is highlighted only while the folder filter is active and its id matches
            // the selected folder's id. Ids are compared rather than whole entities.
            Item(folder.name, dot, currentFilter == NoteFilter.FOLDER && selectedFolder?.id == folder.id) {
                onSelectFilter(NoteFilter.FOLDER, folder)
            }
        }
        // Never shown as selected. It only asks the caller to start adding a folder.
        Item(s("add_folder"), vector(Icons.Default.CreateNewFolder), false, onClick = onRequestAddFolder)

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Item(s("settings"), vector(Icons.Default.Settings), false, onClick = onOpenSettings)
    }
}
