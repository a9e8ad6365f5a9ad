/*
 * Shows the sync settings page from state it collects from the view model and its preferences
 * manager, so any change to the language, account, last sync time, auto-sync flag or isSyncing
 * recomposes the page. Every label is looked up through StringsHelper in the collected language.
 * The switch writes auto-sync straight back to the preferences. The three buttons pass sync, cloud
 * backup and cloud restore to the view model, and only the sync button is disabled and relabelled
 * while isSyncing is true.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.StringsHelper
import com.example.ui.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SyncDetailsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val prefs = viewModel.preferencesManager
    val language by prefs.language.collectAsState()
    val googleAccount by prefs.googleAccount.collectAsState()
    val lastSync by prefs.lastSyncTimestamp.collectAsState()
    val autoSync by prefs.isAutoSyncEnabled.collectAsState()
    val isSyncing by viewModel.isSyncing.collectAsState()
    // Local helper that reads the language collected above, so a language change reaches every
    // label on the next recomposition.
    fun s(key: String) = StringsHelper.get(key, language)
    val buttonModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 4.dp)

    SettingsPage(s("sync_details"), onBack) {
        SettingRow(s("google_account"), googleAccount.ifEmpty { s("not_set") })
        // lastSync is read as epoch milliseconds and formatted in the default locale and time
        // zone; a value of 0 comes out as the epoch date rather than as an empty field.
        SettingRow(s("last_sync"), SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(lastSync)))
        SectionHeader(s("sync_options"))
        SwitchRow(s("auto_sync_desc"), autoSync) { prefs.setAutoSync(it) }
        Button(onClick = { viewModel.performCloudSync() }, enabled = !isSyncing, modifier = buttonModifier) {
            Text(s(if (isSyncing) "sync_in_progress" else "sync_now"))
        }
        OutlinedButton(onClick = { viewModel.createBackup(isCloud = true) }, modifier = buttonModifier) {
            Text(s("backup_cloud"))
        }
        OutlinedButton(onClick = { viewModel.restoreFromCloud() }, modifier = buttonModifier) {
            Text(s("restore_cloud"))
        }
    }
}
