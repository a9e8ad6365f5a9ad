/*
 * Hosts the note app's single activity. It builds a Material color scheme from the saved theme
 * mode and palette color, then renders MainApp. MainApp reads almost all of its state from
 * MainViewModel flows and picks one screen from currentScreen. Drawer and screen callbacks go back
 * into the view model through setFilter, navigateTo, performCloudSync and addFolder, and the state
 * changes that follow recompose MainApp. A PIN dialog takes the place of the whole UI while the
 * app is locked, and onStop re-locks it whenever the activity leaves the screen for a reason other
 * than a configuration change.
 */
package com.example

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.data.ThemeMode
import com.example.data.model.ThemeColorPalette
import com.example.ui.MainViewModel
import com.example.ui.Screen
import com.example.ui.components.BackupCompletedDialog
import com.example.ui.components.NavigationDrawerContent
import com.example.ui.components.NewFolderDialog
import com.example.ui.components.PinLockDialog
import com.example.ui.screens.NoteDetailScreen
import com.example.ui.screens.NoteEditScreen
import com.example.ui.screens.NotesListScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.SyncDetailsScreen
import com.example.ui.screens.UsefulTipsScreen
import com.example.ui.screens.WhatIsNewScreen
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The view model comes from viewModels(), so it outlives rotation; that is why onStop can skip
     * locking while isChangingConfigurations is true without losing the unlocked state.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val themeMode by viewModel.preferencesManager.themeMode.collectAsState()
            val themeColor by viewModel.preferencesManager.themeColor.collectAsState()
            val isDark = when (themeMode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            // The chosen palette color is used as both primary and secondary, so every accent
            // follows the user's color in both the light and dark schemes.
            val primary = ThemeColorPalette.getColor(themeColor)
            val colorScheme = if (isDark) {
                darkColorScheme(primary = primary, secondary = primary)
            } else {
                lightColorScheme(primary = primary, secondary = primary)
            }
            MaterialTheme(colorScheme = colorScheme) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    MainApp(viewModel)
                }
            }
        }
    }

    // Leaving the app (not a rotation) locks it again, so an enabled PIN lock asks on return.
    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations) viewModel.lockApp()
    }
}

@Composable
fun MainApp(viewModel: MainViewModel) {
    val globalLanguage by viewModel.preferencesManager.language.collectAsState()
    val globalCustomAppName by viewModel.preferencesManager.customAppName.collectAsState()
    val isUnlocked by viewModel.isAppUnlocked.collectAsState()
    val isAppLockEnabled by viewModel.preferencesManager.isAppLockEnabled.collectAsState()
    val pinCode by viewModel.preferencesManager.pinCode.collectAsState()
    val keepScreenOn by viewModel.preferencesManager.keepScreenOn.collectAsState()
    val currentScreen by viewModel.currentScreen.collectAsState()
    val editingNote by viewModel.editingNote.collectAsState()
    val viewingNote by viewModel.viewingNote.collectAsState()
    val backupInfoState by viewModel.backupInfoDialog.collectAsState()
    val syncMessage by viewModel.syncMessage.collectAsState()
    val currentFilter by viewModel.currentFilter.collectAsState()
    val selectedFolder by viewModel.selectedFolder.collectAsState()
    
    val notesCount by viewModel.allNotesCount.collectAsState()
    val starredCount by viewModel.starredCount.collectAsState()
    val remindersCount by viewModel.remindersCount.collectAsState()
    val trashCount by viewModel.trashCount.collectAsState()
    
    // The other flows are read without an initial value, but this one needs an empty list up
    // front, so the drawer shows no folders until foldersFlow first emits.
    val foldersList by viewModel.foldersFlow.collectAsState(initial = emptyList())
    val lastSyncMillis by viewModel.preferencesManager.lastSyncTimestamp.collectAsState()
    val isSyncingState by viewModel.isSyncing.collectAsState()

    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    val context = LocalContext.current
    
    var showNewFolderDialog by remember { mutableStateOf(false) }

    // The effect is keyed on keepScreenOn, so it runs again only when that setting changes. If the
    // context is not an Activity, the safe calls make it do nothing.
    LaunchedEffect(keepScreenOn) {
        val activity = context as? Activity
        val window = activity?.window
        if (keepScreenOn) {
            window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // A non-null message is shown once as a toast and then cleared. Clearing it to null re-runs
    // this effect, but the null check skips that run, so the toast is not shown twice.
    LaunchedEffect(syncMessage) {
        if (syncMessage != null) {
            Toast.makeText(context, syncMessage, Toast.LENGTH_SHORT).show()
            viewModel.clearSyncMessage()
        }
    }

    // All three conditions must hold. For example, if the lock is enabled but the stored PIN is
    // null or empty, no dialog appears. The early return means neither the drawer nor any screen
    // is composed while locked. Because onDismiss is empty, the dialog can only be left through
    // verifyPin.
    if (isAppLockEnabled && !pinCode.isNullOrEmpty() && !isUnlocked) {
        PinLockDialog(
            isSettingNewPin = false,
            language = globalLanguage,
            onPinEntered = { pin -> viewModel.verifyPin(pin) },
            onDismiss = { }
        )
        return
    }

    // The drawer can be swiped open only on the notes list. Elsewhere it opens only through
    // NotesListScreen's onOpenDrawer, which exists only on that screen.
    val shouldEnableGestures = currentScreen == Screen.NOTES_LIST

    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet {
                // Picking a filter or opening settings closes the drawer. close() is a suspend
                // call, so it runs in the composition scope. Starting a sync leaves the drawer
                // open, where isSyncing and lastSyncMillis are shown.
                NavigationDrawerContent(
                    currentFilter = currentFilter,
                    selectedFolder = selectedFolder,
                    notesCount = notesCount,
                    starredCount = starredCount,
                    remindersCount = remindersCount,
                    trashCount = trashCount,
                    foldersList = foldersList,
                    language = globalLanguage,
                    lastSyncMillis = lastSyncMillis,
                    isSyncing = isSyncingState,
                    customAppName = globalCustomAppName,
                    onSelectFilter = { filter, folder -> 
                        viewModel.setFilter(filter, folder)
                        scope.launch { drawerState.close() }
                    },
                    onOpenSettings = {
                        viewModel.navigateTo(Screen.SETTINGS)
                        scope.launch { drawerState.close() }
                    },
                    onPerformSync = {
                        viewModel.performCloudSync()
                    },
                    onRequestAddFolder = {
                        showNewFolderDialog = true
                    }
                )
            }
        },
        drawerState = drawerState,
        gesturesEnabled = shouldEnableGestures
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            when (currentScreen) {
                Screen.NOTES_LIST -> {
                    NotesListScreen(
                        viewModel = viewModel,
                        onOpenDrawer = {
                            scope.launch { drawerState.open() }
                        }
                    )
                }
                Screen.NOTE_DETAIL -> {
                    // This is the only branch here that installs a BackHandler. System back from
                    // the detail screen returns to the notes list.
                    BackHandler {
                        viewModel.navigateTo(Screen.NOTES_LIST)
                    }
                    // When no note is being viewed, navigateTo is called straight from
                    // composition. This moves currentScreen to NOTES_LIST, and the next
                    // recomposition shows the list.
                    if (viewingNote != null) {
                        NoteDetailScreen(
                            viewModel = viewModel,
                            note = viewingNote!!,
                            foldersList = foldersList,
                            language = globalLanguage
                        )
                    } else {
                        viewModel.navigateTo(Screen.NOTES_LIST)
                    }
                }
                Screen.NOTE_EDIT -> {
                    // editingNote is passed on exactly as collected, null included.
                    NoteEditScreen(
                        viewModel = viewModel,
                        noteToEdit = editingNote
                    )
                }
                Screen.SETTINGS -> {
                    SettingsScreen(
                        viewModel = viewModel,
                        onBack = {
                            viewModel.navigateTo(Screen.NOTES_LIST)
                        }
                    )
                }
                Screen.SYNC_DETAILS -> {
                    // The sync details, tips and what's-new pages all return to SETTINGS, not to
                    // the notes list, so they act as sub-pages of settings.
                    SyncDetailsScreen(
                        viewModel = viewModel,
                        onBack = { viewModel.navigateTo(Screen.SETTINGS) }
                    )
                }
                Screen.USEFUL_TIPS -> {
                    UsefulTipsScreen(
                        viewModel = viewModel,
                        onBack = { viewModel.navigateTo(Screen.SETTINGS) }
                    )
                }
                Screen.WHAT_IS_NEW -> {
                    WhatIsNewScreen(
                        viewModel = viewModel,
                        onBack = { viewModel.navigateTo(Screen.SETTINGS) }
                    )
                }
            }

            // Both dialogs are drawn inside the Box after the screen, so they appear over
            // whichever screen is current. The backup dialog stays open until the view model
            // clears backupInfoDialog.
            if (backupInfoState != null) {
                BackupCompletedDialog(
                    backupInfo = backupInfoState!!,
                    language = globalLanguage,
                    onDismiss = { viewModel.dismissBackupDialog() }
                )
            }

            // showNewFolderDialog is held with remember, not in the view model, so an open folder
            // dialog is lost if the activity is recreated. Adding a folder or dismissing the
            // dialog sets the flag back to false.
            if (showNewFolderDialog) {
                NewFolderDialog(
                    language = globalLanguage,
                    onAddFolder = { folderName, folderColorHex ->
                        viewModel.addFolder(folderName, folderColorHex)
                        showNewFolderDialog = false
                    },
                    onDismiss = { showNewFolderDialog = false }
                )
            }
        }
    }
}
