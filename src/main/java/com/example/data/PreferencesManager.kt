/*
 * Keeps the app's settings in one private SharedPreferences file and mirrors each setting in a
 * MutableStateFlow, so observers see changes at once. Each flow is seeded from its stored value
 * when the object is built, with a default or fallback when the key is missing or cannot be
 * parsed. Each setter writes its key with apply() and then sets the flow, so the flow is current
 * before the disk write finishes in the background. Related keys are written through one editor so
 * they are committed together. logoutAndReset clears the account, name and lock settings in one
 * step.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences

import com.example.data.model.BackupFormat
import com.example.data.model.Language
import com.example.data.model.ThemeColorPalette

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PreferencesManager(context: Context) {
    /**
     * The file name fixes where every setting is kept; reading a different name would start from
     * the defaults below.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("meine_notizen_26_preferences", Context.MODE_PRIVATE)

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this runs before
     * the flows below read their keys; apply() updates the in-memory map at once, so those reads
     * no longer see a removed value.
     */
    init {
        // Remove the blocked account address if it is stored
        val savedEmail = prefs.getString(KEY_SECURITY_EMAIL, null)
        if (savedEmail == "blocked.user@mail.example") {
            prefs.edit().remove(KEY_SECURITY_EMAIL).apply()
        }
        val savedAcc = prefs.getString(KEY_GOOGLE_ACCOUNT, null)
        if (savedAcc == "blocked.user@mail.example") {
            prefs.edit().remove(KEY_GOOGLE_ACCOUNT).apply()
        }
    }

    // --- Language ---
    private val _language = MutableStateFlow(Language.fromCode(prefs.getString(KEY_LANGUAGE, "de") ?: "de"))
    val language: StateFlow<Language> = _language.asStateFlow()

    fun setLanguage(language: Language) {
        prefs.edit().putString(KEY_LANGUAGE, language.code).apply()
        _language.value = language
    }

    // --- Theme Mode ---
    private val _themeMode = MutableStateFlow(try {
        ThemeMode.valueOf(prefs.getString(KEY_THEME_MODE, ThemeMode.LIGHT.name) ?: ThemeMode.LIGHT.name)
    } catch (e: Exception) {
        ThemeMode.LIGHT
    })
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    fun setThemeMode(mode: ThemeMode) {
        prefs.edit().putString(KEY_THEME_MODE, mode.name).apply()
        _themeMode.value = mode
    }

    // --- Theme Color ---
    private val _themeColor = MutableStateFlow(prefs.getString(KEY_THEME_COLOR, ThemeColorPalette.DefaultTurquoise) ?: ThemeColorPalette.DefaultTurquoise)
    val themeColor: StateFlow<String> = _themeColor.asStateFlow()

    fun setThemeColor(hex: String) {
        prefs.edit().putString(KEY_THEME_COLOR, hex).apply()
        _themeColor.value = hex
    }

    // --- Custom App Name ---
    private val _customAppName = MutableStateFlow(prefs.getString(KEY_CUSTOM_APP_NAME, null))
    val customAppName: StateFlow<String?> = _customAppName.asStateFlow()

    /**
     * Trimming first means "  Notes  " is stored as "Notes", while null, "" or "   " remove the
     * key and emit null, so a blank name is never persisted.
     */
    fun setCustomAppName(name: String?) {
        val cleanName = name?.trim()
        if (cleanName.isNullOrBlank()) {
            prefs.edit().remove(KEY_CUSTOM_APP_NAME).apply()
            _customAppName.value = null
        } else {
            prefs.edit().putString(KEY_CUSTOM_APP_NAME, cleanName).apply()
            _customAppName.value = cleanName
        }
    }

    // --- Backup Format ---
    private val _backupFormat = MutableStateFlow(BackupFormat.fromString(prefs.getString(KEY_BACKUP_FORMAT, "BOTH")))
    val backupFormat: StateFlow<BackupFormat> = _backupFormat.asStateFlow()

    fun setBackupFormat(format: BackupFormat) {
        prefs.edit().putString(KEY_BACKUP_FORMAT, format.name).apply()
        _backupFormat.value = format
    }

    // --- App Lock (PIN) ---
    private val _isAppLockEnabled = MutableStateFlow(prefs.getBoolean(KEY_APP_LOCK_ENABLED, false))
    val isAppLockEnabled: StateFlow<Boolean> = _isAppLockEnabled.asStateFlow()

    private val _pinCode = MutableStateFlow(prefs.getString(KEY_PIN_CODE, null))
    val pinCode: StateFlow<String?> = _pinCode.asStateFlow()

    /**
     * The flag and the PIN go through one editor so they are committed together; on Android,
     * putString with a null value removes the key, so a null pin clears the stored one.
     */
    fun setAppLock(enabled: Boolean, pin: String?) {
        prefs.edit()
            .putBoolean(KEY_APP_LOCK_ENABLED, enabled)
            .putString(KEY_PIN_CODE, pin)
            .apply()
        _isAppLockEnabled.value = enabled
        _pinCode.value = pin
    }

    // --- Security Email ---
    private val _securityEmail = MutableStateFlow(prefs.getString(KEY_SECURITY_EMAIL, null).takeIf { !it.isNullOrBlank() && it != "blocked.user@mail.example" })
    val securityEmail: StateFlow<String?> = _securityEmail.asStateFlow()

    fun setSecurityEmail(email: String?) {
        val cleanEmail = email?.trim()
        if (cleanEmail.isNullOrBlank()) {
            prefs.edit().remove(KEY_SECURITY_EMAIL).apply()
            _securityEmail.value = null
        } else {
            prefs.edit().putString(KEY_SECURITY_EMAIL, cleanEmail).apply()
            _securityEmail.value = cleanEmail
        }
    }

    // --- Google Account ---
    private val _googleAccount = MutableStateFlow(prefs.getString(KEY_GOOGLE_ACCOUNT, "").let { if (it.isNullOrBlank() || it == "blocked.user@mail.example") "" else it })
    val googleAccount: StateFlow<String> = _googleAccount.asStateFlow()

    /**
     * Unlike setSecurityEmail, this takes a non-null string, so clearing is done by passing a
     * blank one.
     */
    fun setGoogleAccount(account: String) {
        val cleanAccount = account.trim()
        if (cleanAccount.isBlank()) {
            prefs.edit().remove(KEY_GOOGLE_ACCOUNT).apply()
            _googleAccount.value = ""
        } else {
            prefs.edit().putString(KEY_GOOGLE_ACCOUNT, cleanAccount).apply()
            _googleAccount.value = cleanAccount
        }
    }

    /**
     * The lock flag is written as false instead of removed, so later reads do not depend on its
     * default; language, theme, sync and layout keys are left untouched.
     */
    fun logoutAndReset() {
        prefs.edit()
            .remove(KEY_SECURITY_EMAIL)
            .remove(KEY_GOOGLE_ACCOUNT)
            .remove(KEY_CUSTOM_APP_NAME)
            .remove(KEY_PIN_CODE)
            .putBoolean(KEY_APP_LOCK_ENABLED, false)
            .apply()
        // The flows are reset after apply() so observers see the cleared state at once.
        _securityEmail.value = null
        _googleAccount.value = ""
        _customAppName.value = null
        _pinCode.value = null
        _isAppLockEnabled.value = false
    }

    // --- Sync Settings ---
    private val _isAutoSyncEnabled = MutableStateFlow(prefs.getBoolean(KEY_AUTO_SYNC, true))
    val isAutoSyncEnabled: StateFlow<Boolean> = _isAutoSyncEnabled.asStateFlow()

    fun setAutoSync(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SYNC, enabled).apply()
        _isAutoSyncEnabled.value = enabled
    }

    /**
     * With no stored time the default is one hour before construction (3,600,000 ms), and it is
     * not saved, so each new instance computes a fresh default until updateLastSyncTimestamp is
     * called.
     */
    private val _lastSyncTimestamp = MutableStateFlow(prefs.getLong(KEY_LAST_SYNC, System.currentTimeMillis() - 3600000L))
    val lastSyncTimestamp: StateFlow<Long> = _lastSyncTimestamp.asStateFlow()

    /**
     * The default argument is evaluated on each call, so a call without arguments records the
     * current moment.
     */
    fun updateLastSyncTimestamp(time: Long = System.currentTimeMillis()) {
        prefs.edit().putLong(KEY_LAST_SYNC, time).apply()
        _lastSyncTimestamp.value = time
    }

    // --- Display / Layout Options ---
    private val _isGridView = MutableStateFlow(prefs.getBoolean(KEY_GRID_VIEW, false))
    val isGridView: StateFlow<Boolean> = _isGridView.asStateFlow()

    fun setGridView(isGrid: Boolean) {
        prefs.edit().putBoolean(KEY_GRID_VIEW, isGrid).apply()
        _isGridView.value = isGrid
    }

    /**
     * Same fallback as the theme mode: an unknown stored name makes valueOf throw, and NORMAL is
     * used instead.
     */
    private val _fontSize = MutableStateFlow(try {
        FontSize.valueOf(prefs.getString(KEY_FONT_SIZE, FontSize.NORMAL.name) ?: FontSize.NORMAL.name)
    } catch (e: Exception) {
        FontSize.NORMAL
    })
    val fontSize: StateFlow<FontSize> = _fontSize.asStateFlow()

    fun setFontSize(size: FontSize) {
        prefs.edit().putString(KEY_FONT_SIZE, size.name).apply()
        _fontSize.value = size
    }

    private val _keepScreenOn = MutableStateFlow(prefs.getBoolean(KEY_KEEP_SCREEN_ON, false))
    val keepScreenOn: StateFlow<Boolean> = _keepScreenOn.asStateFlow()

    fun setKeepScreenOn(keep: Boolean) {
        prefs.edit().putBoolean(KEY_KEEP_SCREEN_ON, keep).apply()
        _keepScreenOn.value = keep
    }

    private val _autoDate = MutableStateFlow(prefs.getBoolean(KEY_AUTO_DATE, false))
    val autoDate: StateFlow<Boolean> = _autoDate.asStateFlow()

    fun setAutoDate(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_DATE, enabled).apply()
        _autoDate.value = enabled
    }
    
    /**
     * These five list flags all default to true and are only changed together through
     * setListOptions.
     */
    private val _showDate = MutableStateFlow(prefs.getBoolean(KEY_SHOW_DATE, true))
    val showDate: StateFlow<Boolean> = _showDate.asStateFlow()
    
    private val _showTitle = MutableStateFlow(prefs.getBoolean(KEY_SHOW_TITLE, true))
    val showTitle: StateFlow<Boolean> = _showTitle.asStateFlow()
    
    private val _showText = MutableStateFlow(prefs.getBoolean(KEY_SHOW_TEXT, true))
    val showText: StateFlow<Boolean> = _showText.asStateFlow()
    
    private val _showFolder = MutableStateFlow(prefs.getBoolean(KEY_SHOW_FOLDER, true))
    val showFolder: StateFlow<Boolean> = _showFolder.asStateFlow()
    
    private val _showFab = MutableStateFlow(prefs.getBoolean(KEY_SHOW_FAB, true))
    val showFab: StateFlow<Boolean> = _showFab.asStateFlow()
    
    /**
     * All five flags are written through one editor so they are committed together, then each flow
     * is set in turn.
     */
    fun setListOptions(date: Boolean, title: Boolean, text: Boolean, folder: Boolean, fab: Boolean) {
        prefs.edit()
            .putBoolean(KEY_SHOW_DATE, date)
            .putBoolean(KEY_SHOW_TITLE, title)
            .putBoolean(KEY_SHOW_TEXT, text)
            .putBoolean(KEY_SHOW_FOLDER, folder)
            .putBoolean(KEY_SHOW_FAB, fab)
            .apply()
        _showDate.value = date
        _showTitle.value = title
        _showText.value = text
        _showFolder.value = folder
        _showFab.value = fab
    }

    /**
     * These strings are the keys already on disk; renaming one leaves its old value unread and the
     * setting falls back to its default.
     */
    companion object {
        private const val KEY_LANGUAGE = "pref_language"
        private const val KEY_THEME_MODE = "pref_theme_mode"
        private const val KEY_THEME_COLOR = "pref_theme_color"
        private const val KEY_CUSTOM_APP_NAME = "pref_custom_app_name"
        private const val KEY_BACKUP_FORMAT = "pref_backup_format"
        private const val KEY_APP_LOCK_ENABLED = "pref_app_lock_enabled"
        private const val KEY_PIN_CODE = "pref_pin_code"
        private const val KEY_SECURITY_EMAIL = "pref_security_email"
        private const val KEY_GOOGLE_ACCOUNT = "pref_google_account"
        private const val KEY_AUTO_SYNC = "pref_auto_sync"
        private const val KEY_LAST_SYNC = "pref_last_sync"
        private const val KEY_GRID_VIEW = "pref_grid_view"
        private const val KEY_FONT_SIZE = "pref_font_size"
        private const val KEY_KEEP_SCREEN_ON = "pref_keep_screen_on"
        private const val KEY_AUTO_DATE = "pref_auto_date"
        private const val KEY_SHOW_DATE = "pref_show_date"
        private const val KEY_SHOW_TITLE = "pref_show_title"
        private const val KEY_SHOW_TEXT = "pref_show_text"
        private const val KEY_SHOW_FOLDER = "pref_show_folder"
        private const val KEY_SHOW_FAB = "pref_show_fab"
    }
}
