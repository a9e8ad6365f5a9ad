/*
 * Holds the note screen's UI state: navigation, the note being viewed or edited, list filters,
 * multi-selection, app-lock status and backup and sync feedback. Each piece is a private
 * MutableStateFlow exposed read-only. The repository's note list is combined with six filter
 * inputs to produce displayedNotes, which filters by category, search text, date range and tag,
 * then sorts. The counters are derived from the same note list. Write operations launch in
 * viewModelScope, call the note, backup or preferences layer, and update selection, navigation or
 * messages only after that call returns.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.BackupRepository
import com.example.data.FontSize
import com.example.data.NoteRepository
import com.example.data.PreferencesManager
import com.example.data.ThemeMode
import com.example.data.entity.FolderEntity
import com.example.data.entity.NoteEntity
import com.example.data.model.BackupFormat
import com.example.data.model.BackupInfo
import com.example.data.model.Language
import com.example.data.model.StringsHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Properties initialize in textual order, so preferencesManager and database exist before
 * backupRepository uses them. Both repositories get their DAO from the same database instance.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    val preferencesManager = PreferencesManager(application)
    private val database = AppDatabase.getDatabase(application)
    val noteRepository = NoteRepository(database.noteDao())
    val backupRepository = BackupRepository(application, database.noteDao(), preferencesManager)

    // Navigasyon / UI durumları
    private val _currentScreen = MutableStateFlow(Screen.NOTES_LIST)
    val currentScreen: StateFlow<Screen> = _currentScreen.asStateFlow()

    private val _editingNote = MutableStateFlow<NoteEntity?>(null)
    val editingNote: StateFlow<NoteEntity?> = _editingNote.asStateFlow()

    /**
     * Unlike the other backing flows this one is internal, so code in the same module can set it
     * directly without the screen switch that openNoteForView also does.
     */
    internal val _viewingNote = MutableStateFlow<NoteEntity?>(null)
    val viewingNote: StateFlow<NoteEntity?> = _viewingNote.asStateFlow()

    private val _currentFilter = MutableStateFlow(NoteFilter.ALL)
    val currentFilter: StateFlow<NoteFilter> = _currentFilter.asStateFlow()

    private val _selectedFolder = MutableStateFlow<FolderEntity?>(null)
    val selectedFolder: StateFlow<FolderEntity?> = _selectedFolder.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _sortOption = MutableStateFlow(SortOption.MODIFIED_DESC)
    val sortOption: StateFlow<SortOption> = _sortOption.asStateFlow()

    private val _dateRangeFilter = MutableStateFlow(DateRangeFilter.ALL)
    val dateRangeFilter: StateFlow<DateRangeFilter> = _dateRangeFilter.asStateFlow()

    private val _selectedTag = MutableStateFlow<String?>(null)
    val selectedTag: StateFlow<String?> = _selectedTag.asStateFlow()

    /**
     * Each change replaces the set with a new one instead of mutating it, so the StateFlow sees a
     * different value and emits.
     */
    private val _selectedNoteIds = MutableStateFlow<Set<Long>>(emptySet())
    val selectedNoteIds: StateFlow<Set<Long>> = _selectedNoteIds.asStateFlow()

    // Veri akışları
    val allNotesFlow: Flow<List<NoteEntity>> = noteRepository.allNotes
    val foldersFlow: Flow<List<FolderEntity>> = noteRepository.folders
    
    // Tüm etiketler
    val allTagsFlow: StateFlow<List<String>> = allNotesFlow
        .map { noteList ->
            noteList.flatMap { note ->
                note.tags.split(",")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
            }.distinct().sorted()
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * Each count is recomputed from the full note list on every emission. Lazily starts collecting
     * on the first subscriber and then keeps running for the life of viewModelScope, so 0 is shown
     * until the first list arrives.
     */
    val allNotesCount: StateFlow<Int> = allNotesFlow.map { it.count { note -> !note.isInTrash } }
        .stateIn(viewModelScope, SharingStarted.Lazily, 0)
        
    val starredCount: StateFlow<Int> = allNotesFlow.map { it.count { note -> !note.isInTrash && note.isStarred } }
        .stateIn(viewModelScope, SharingStarted.Lazily, 0)
        
    val remindersCount: StateFlow<Int> = allNotesFlow.map { 
        // Only reminders still in the future when the list emitted are counted. A reminder whose
        // time passes later stays counted until the note list emits again.
        it.count { note -> !note.isInTrash && note.reminderTime != null && note.reminderTime > System.currentTimeMillis() } 
    }.stateIn(viewModelScope, SharingStarted.Lazily, 0)
        
    val trashCount: StateFlow<Int> = allNotesFlow.map { it.count { note -> note.isInTrash } }
        .stateIn(viewModelScope, SharingStarted.Lazily, 0)

    // Filtre, klasör, arama, sıralama, tarih aralığı ve etiket tek parametre nesnesinde birleşir
    private val filterParamsFlow: Flow<NoteFilterParams> = combine(
        _currentFilter,
        _selectedFolder,
        _searchQuery,
        _sortOption,
        combine(_dateRangeFilter, _selectedTag) { range, tag -> range to tag }
    ) { filter, folder, query, sort, dateRangeAndTag ->
        NoteFilterParams(filter, folder, query, sort, dateRangeAndTag.first, dateRangeAndTag.second)
    }

    // Ekranda listelenecek notlar (Filtrelenmiş & Sıralanmış)
    val displayedNotes: StateFlow<List<NoteEntity>> = combine(allNotesFlow, filterParamsFlow) { notes, params ->
        val filter = params.filter
        // Recomputed whenever the note list or any of the six parameters emits. Clock-based checks
        // (reminders, the date ranges) use the time of that emission.
        val folder = params.folder
        val query = params.query
        val sort = params.sort
        val dateRange = params.dateRange
        val tag = params.tag

        // 1. Filtreleme
        var filtered = notes.filter {
            // Step 1 keeps notes by category. Every category except TRASH drops trashed notes, and
            // TRASH shows only them. For FOLDER, a null folder compares folderId with null, so it
            // matches notes that have no folder.
            when (filter) {
                NoteFilter.ALL -> !it.isInTrash
                NoteFilter.STARRED -> !it.isInTrash && it.isStarred
                NoteFilter.REMINDERS -> !it.isInTrash && it.reminderTime != null && it.reminderTime > System.currentTimeMillis()
                NoteFilter.FOLDER -> !it.isInTrash && folder?.id.let { fid -> it.folderId == fid }
                NoteFilter.TRASH -> it.isInTrash
            }
        }

        // 2. Arama Sorgusu (Başlık, içerik ve etiketlerde)
        if (query.isNotEmpty()) {
            // Search is a case-insensitive substring match on title, content and the raw tags
            // string, so "wor" matches a note tagged "work, home".
            filtered = filtered.filter {
                val titleMatch = it.title.contains(query, ignoreCase = true)
                val contentMatch = it.content.contains(query, ignoreCase = true)
                val tagsMatch = it.tags.contains(query, ignoreCase = true)
                titleMatch || contentMatch || tagsMatch
            }
        }

        // 3. Tarih Aralığı Filtresi
        val now = System.currentTimeMillis()
        // One day is 86,400,000 ms, so for LAST_7_DAYS the cut-off is now minus 604,800,000 ms.
        // All ranges test updatedAt, not creation time.
        val millisInDay = 24 * 60 * 60 * 1000L
        filtered = when (dateRange) {
            DateRangeFilter.TODAY -> {
                // Local midnight of the current day, in the device's time zone.
                val startOfDay = Calendar.getInstance().apply {
                    // Only the clock fields are zeroed, so the date stays today's. Under TODAY, a
                    // note edited at 23:59 yesterday is excluded even when it is less than 24
                    // hours old.
                    timeInMillis = now
                    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                filtered.filter { it.updatedAt >= startOfDay }
            }
            // The last 7 days, 30 days and year are rolling windows back from now, not calendar
            // periods.
            DateRangeFilter.LAST_7_DAYS -> filtered.filter { it.updatedAt >= now - 7 * millisInDay }
            DateRangeFilter.LAST_30_DAYS -> filtered.filter { it.updatedAt >= now - 30 * millisInDay }
            DateRangeFilter.THIS_YEAR -> filtered.filter { it.updatedAt >= now - 365 * millisInDay }
            DateRangeFilter.ALL -> filtered
        }

        // 4. Etiket Filtresi
        if (tag != null) {
            // Tags are one comma-separated string. Unlike search, this is an exact, case-sensitive
            // match on each trimmed piece: with tags "work, Ideas", the tag "Ideas" matches but
            // "ideas" and "Idea" do not. allTagsFlow splits the same way, drops blank pieces and
            // duplicates and sorts the rest, so its values line up with this check.
            filtered = filtered.filter { note ->
                note.tags.split(",").map { it.trim() }.contains(tag)
            }
        }

        // 5. Sıralama
        filtered = when (sort) {
            SortOption.MODIFIED_DESC -> filtered.sortedByDescending { it.updatedAt }
            SortOption.MODIFIED_ASC -> filtered.sortedBy { it.updatedAt }
            // Title and color sorts use plain String ordering, which is case-sensitive with
            // uppercase first. For colors, this means hex strings are compared character by
            // character. Kotlin's sorts are stable, so ties keep the order left by the earlier
            // steps.
            SortOption.TITLE_ASC -> filtered.sortedBy { it.title }
            SortOption.TITLE_DESC -> filtered.sortedByDescending { it.title }
            SortOption.COLOR -> filtered.sortedBy { it.colorHex }
        }

        // stateIn yields a StateFlow, so a result list equal to the previous one is not re-emitted
        // to collectors.
        filtered
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Oturum ve Kilit durumları
    private val _isAppUnlocked = MutableStateFlow(false)
    val isAppUnlocked: StateFlow<Boolean> = _isAppUnlocked.asStateFlow()

    // Yedekleme durumları
    private val _backupInfoDialog = MutableStateFlow<BackupInfo?>(null)
    val backupInfoDialog: StateFlow<BackupInfo?> = _backupInfoDialog.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val _syncMessage = MutableStateFlow<String?>(null)
    val syncMessage: StateFlow<String?> = _syncMessage.asStateFlow()

    /**
     * Seeding runs in the background, so displayedNotes may emit before it finishes. The unlock
     * check below runs synchronously and reads the lock preferences once, at construction.
     */
    init {
        viewModelScope.launch {
            noteRepository.seedInitialDataIfNeeded()
        }
        
        // Kilit kapalıysa veya PIN yoksa uygulama açık başlar
        if (!preferencesManager.isAppLockEnabled.value || preferencesManager.pinCode.value.isNullOrEmpty()) {
            // The app starts unlocked when lock is off or no PIN is stored. Otherwise
            // isAppUnlocked stays false until verifyPin succeeds.
            _isAppUnlocked.value = true
        }
    }

    // PIN doğrulaması
    fun verifyPin(pin: String): Boolean {
        val actualPin = preferencesManager.pinCode.value
        // The check is exact string equality. A null stored PIN never equals the given string, so
        // the call returns false. A wrong PIN leaves the unlock state unchanged rather than
        // locking.
        return if (actualPin == pin) {
            _isAppUnlocked.value = true
            true
        } else {
            false
        }
    }

    // Kilit etkinse uygulamayı yeniden kilitle
    fun lockApp() {
        // When lock is disabled this does nothing, and the app stays open.
        if (preferencesManager.isAppLockEnabled.value) {
            _isAppUnlocked.value = false
        }
    }

    // Filtreleme Yönlendirmeleri
    fun setFilter(filter: NoteFilter, folder: FolderEntity? = null) {
        // The folder is overwritten on every call, so switching to any non-FOLDER filter also
        // clears the selected folder. Any pending multi-selection is dropped, and the view returns
        // to the list.
        _currentFilter.value = filter
        _selectedFolder.value = folder
        _selectedNoteIds.value = emptySet() // Seçimi temizle
        _currentScreen.value = Screen.NOTES_LIST
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun setSortOption(option: SortOption) {
        _sortOption.value = option
    }

    fun setDateRangeFilter(range: DateRangeFilter) {
        _dateRangeFilter.value = range
    }

    fun setSelectedTag(tag: String?) {
        _selectedTag.value = tag
    }

    // Navigasyon ve Düzenleyici Yönlendirmeleri
    fun navigateTo(screen: Screen) {
        _currentScreen.value = screen
    }

    fun openNoteForView(note: NoteEntity) {
        _viewingNote.value = note
        _currentScreen.value = Screen.NOTE_DETAIL
    }

    fun openNoteForEdit(note: NoteEntity? = null) {
        // A null argument starts a new note in the selected folder, or in no folder. If autoDate
        // is on, the title is pre-filled with today's date as day.month.year plus " - ", formatted
        // with the default locale.
        _editingNote.value = note ?: NoteEntity(
            folderId = _selectedFolder.value?.id,
            title = if (preferencesManager.autoDate.value) SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date()) + " - " else ""
        )
        _currentScreen.value = Screen.NOTE_EDIT
    }

    // Notu Kaydet / Güncelle
    fun saveNote(
        title: String,
        content: String,
        folderId: Long?,
        colorHex: String,
        isStarred: Boolean,
        reminderTime: Long?,
        tags: String = "",
        noteType: String = "text",
        isLocked: Boolean = false
    ) {
        viewModelScope.launch {
            // The editing note is read when the coroutine runs. copy keeps its id and every field
            // not listed, so an existing note is updated, while a fresh NoteEntity is inserted as
            // new. updatedAt becomes the save time, which moves the note to the top under
            // MODIFIED_DESC.
            val currentNote = _editingNote.value ?: NoteEntity()
            val updatedNote = currentNote.copy(
                title = title.trim(),
                content = content.trim(),
                folderId = folderId,
                isStarred = isStarred,
                isLocked = isLocked,
                colorHex = colorHex,
                reminderTime = reminderTime,
                tags = tags.trim(),
                noteType = noteType,
                updatedAt = System.currentTimeMillis()
            )
            // State is reset only after the write returns. viewingNote gets the saved copy so a
            // later detail view shows the new values, even though the screen goes to the list.
            noteRepository.insertOrUpdateNote(updatedNote)
            _editingNote.value = null
            _viewingNote.value = updatedNote
            _currentScreen.value = Screen.NOTES_LIST
        }
    }

    // Yıldızlı toggle
    fun toggleStarred(note: NoteEntity) {
        viewModelScope.launch {
            // The whole note passed in is written back with only the star flag flipped, so every
            // other field comes from that copy.
            noteRepository.insertOrUpdateNote(note.copy(isStarred = !note.isStarred))
        }
    }

    // Çöp Kutusuna Taşı
    fun moveToTrash(note: NoteEntity) {
        viewModelScope.launch {
            noteRepository.moveToTrash(note.id)
            // The detail screen is left only when the trashed note is the one open there.
            // Otherwise navigation is unchanged.
            if (_viewingNote.value?.id == note.id) {
                _viewingNote.value = null
                _currentScreen.value = Screen.NOTES_LIST
            }
        }
    }

    // Kurtar (Trash'den çıkar)
    fun restoreFromTrash(note: NoteEntity) {
        viewModelScope.launch {
            noteRepository.restoreFromTrash(note.id)
        }
    }

    // Kalıcı Sil
    fun deletePermanently(note: NoteEntity) {
        viewModelScope.launch {
            noteRepository.deletePermanently(note.id)
            if (_viewingNote.value?.id == note.id) {
                _viewingNote.value = null
                _currentScreen.value = Screen.NOTES_LIST
            }
        }
    }

    // Çöpü Boşalt
    fun emptyTrash() {
        viewModelScope.launch {
            noteRepository.emptyTrash()
        }
    }

    // Toplu İşlemler (Çoklu Seçim)
    fun toggleNoteSelection(id: Long) {
        // Adding an id already present removes it, so two calls with the same id restore the
        // earlier set.
        val current = _selectedNoteIds.value
        _selectedNoteIds.value = if (current.contains(id)) {
            current - id
        } else {
            current + id
        }
    }

    fun selectAll(ids: List<Long>) {
        // This replaces the selection rather than extending it, and duplicate ids collapse in the
        // set.
        _selectedNoteIds.value = ids.toSet()
    }

    fun clearSelection() {
        _selectedNoteIds.value = emptySet()
    }

    fun batchMoveToTrash() {
        // The ids are copied before launching. Ids selected while the write runs are not part of
        // it, but they are still cleared when it finishes. An empty selection launches nothing.
        val ids = _selectedNoteIds.value.toList()
        if (ids.isNotEmpty()) {
            viewModelScope.launch {
                noteRepository.moveMultipleToTrash(ids)
                _selectedNoteIds.value = emptySet()
            }
        }
    }

    fun batchAssignFolder(folderId: Long?) {
        val ids = _selectedNoteIds.value.toList()
        if (ids.isNotEmpty()) {
            viewModelScope.launch {
                // A null folderId is passed to the repository unchanged.
                noteRepository.assignFolderToNotes(ids, folderId)
                _selectedNoteIds.value = emptySet()
            }
        }
    }

    fun batchToggleStar(star: Boolean) {
        val ids = _selectedNoteIds.value.toList()
        if (ids.isNotEmpty()) {
            viewModelScope.launch {
                noteRepository.updateStarredForNotes(ids, star)
                _selectedNoteIds.value = emptySet()
            }
        }
    }

    fun batchDeletePermanently() {
        val ids = _selectedNoteIds.value.toList()
        if (ids.isNotEmpty()) {
            viewModelScope.launch {
                noteRepository.deleteMultiplePermanently(ids)
                _selectedNoteIds.value = emptySet()
            }
        }
    }

    // Klasör İşlemleri
    fun addFolder(name: String, colorHex: String = "#0288D1") {
        // Only the name is trimmed. The default color applies when none is given.
        viewModelScope.launch {
            noteRepository.insertFolder(name.trim(), colorHex)
        }
    }

    fun deleteFolder(folderId: Long) {
        viewModelScope.launch {
            noteRepository.deleteFolder(folderId)
            // If the deleted folder was selected, fall back to ALL. Otherwise FOLDER with a null
            // folder would show unfiled notes.
            if (_selectedFolder.value?.id == folderId) {
                _selectedFolder.value = null
                _currentFilter.value = NoteFilter.ALL
            }
        }
    }

    // Yedekleme & Senkronizasyon
    fun createBackup(isCloud: Boolean = false, overrideFormat: BackupFormat? = null) {
        viewModelScope.launch {
            // A null result means failure: the dialog is cleared and a localized failure text goes
            // to syncMessage. A non-null result opens the info dialog.
            val info = backupRepository.createBackup(isCloud, overrideFormat)
            _backupInfoDialog.value = info
            if (info == null) _syncMessage.value = StringsHelper.get("backup_failed", preferencesManager.language.value)
        }
    }

    fun dismissBackupDialog() {
        _backupInfoDialog.value = null
    }

    fun restoreBackup(backupJson: String, onResult: ((Int) -> Unit)? = null) {
        viewModelScope.launch {
            // The message is the localized success text followed by the count in parentheses, for
            // example "… (12)". It is set for whatever count comes back, including 0. onResult
            // runs after the message is set.
            val restoredCount = backupRepository.restoreBackup(backupJson)
            val lang = preferencesManager.language.value
            val msg = StringsHelper.get("restore_success", lang)
            _syncMessage.value = "$msg ($restoredCount)"
            onResult?.invoke(restoredCount)
        }
    }

    fun performCloudSync() {
        viewModelScope.launch {
            // isSyncing stays true across the fixed 1200 ms delay and the backup. The last-sync
            // timestamp is updated only when the backup returned info. The success text is fixed,
            // while the failure text follows the language setting.
            _isSyncing.value = true
            kotlinx.coroutines.delay(1200)
            val info = backupRepository.createBackup(isCloud = true)
            if (info != null) preferencesManager.updateLastSyncTimestamp()
            _isSyncing.value = false
            _syncMessage.value = if (info != null) "Bulut senkronizasyonu tamamlandı." else StringsHelper.get("backup_failed", preferencesManager.language.value)
        }
    }

    fun restoreFromCloud() {
        viewModelScope.launch {
            _isSyncing.value = true
            kotlinx.coroutines.delay(1000)
            // There is no failure branch here. Whatever count the repository returns, including 0,
            // is reported in the message.
            val count = backupRepository.restoreFromCloud()
            _isSyncing.value = false
            _syncMessage.value = "Buluttan $count not geri yüklendi."
        }
    }

    fun clearSyncMessage() {
        // The message stays in the flow until this is called, so the same text is seen again by
        // new collectors.
        _syncMessage.value = null
    }

    // Ayarlar yönlendirmeleri
    fun setLanguage(lang: Language) {
        preferencesManager.setLanguage(lang)
    }

    fun setThemeMode(mode: ThemeMode) {
        preferencesManager.setThemeMode(mode)
    }

    fun setThemeColor(hex: String) {
        preferencesManager.setThemeColor(hex)
    }

    fun setFontSize(size: FontSize) {
        preferencesManager.setFontSize(size)
    }

    fun setKeepScreenOn(keep: Boolean) {
        preferencesManager.setKeepScreenOn(keep)
    }

    fun setAutoDate(enabled: Boolean) {
        preferencesManager.setAutoDate(enabled)
    }

    fun setAppLock(enabled: Boolean, pin: String?) {
        // Disabling lock unlocks at once. Enabling it does not lock the current session; that
        // happens on lockApp or when a new view model is constructed.
        preferencesManager.setAppLock(enabled, pin)
        if (!enabled) {
            _isAppUnlocked.value = true // Kilitsiz modda açıktır
        }
    }

    fun logoutAndClearAllData() {
        viewModelScope.launch {
            // Stored data is cleared and preferences reset before the in-memory state. The sort
            // option, the editing and viewing notes and the unlock state are not reset here.
            noteRepository.clearAllData()
            preferencesManager.logoutAndReset()
            _selectedFolder.value = null
            _selectedTag.value = null
            _searchQuery.value = ""
            _dateRangeFilter.value = DateRangeFilter.ALL
            _selectedNoteIds.value = emptySet()
            _currentFilter.value = NoteFilter.ALL
            _currentScreen.value = Screen.NOTES_LIST
        }
    }

    /**
     * Bundles the six list inputs into one value. The date range and tag are first paired by an
     * inner combine because the typed combine overloads take at most five flows.
     */
    internal data class NoteFilterParams(
        val filter: NoteFilter,
        val folder: FolderEntity?,
        val query: String,
        val sort: SortOption,
        val dateRange: DateRangeFilter,
        val tag: String?
    )
}
