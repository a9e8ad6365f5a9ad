/*
 * Runs the sync details and backup flows of the settings screen under Robolectric. One test goes
 * through the account, auto sync, manual sync and cloud backup and restore. The other makes
 * backups impossible and checks that both the backup entry and the sync report failure. Delays in
 * the sync flow are passed by advancing the main looper's clock with idleFor, since await only
 * runs tasks that are already due.
 */
package com.example

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SyncDetailsTest {
    @get:Rule(order = 0) val reset = ResetAppData()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun openSettings() = rule.openSettings()
    private fun click(text: String) = rule.clickScrolling(text)

    @Test fun accountAndSyncDetails() {
        val vm = rule.viewModel
        rule.await { vm.allNotesCount.value == 3 }
        openSettings()
        click(label("google_account"))
        // The address typed here must reappear on the sync details page.
        rule.onNode(hasSetTextAction()).performTextInput("konto@example.org")
        click(label("save"))
        click(label("sync_details"))
        rule.waitForText(label("auto_sync_desc"))
        rule.onNodeWithText("konto@example.org").assertExists()
        // Clicking the description toggles auto sync, which must end up off.
        click(label("auto_sync_desc"))
        rule.await { !vm.preferencesManager.isAutoSyncEnabled.value }
        click(label("sync_now"))
        rule.waitForText(label("sync_in_progress"))
        // Advances the paused main looper's clock by 1200 ms so delayed sync work runs; the button
        // then shows its normal label again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        rule.waitForText(label("sync_now"))
        click(label("backup_cloud"))
        rule.waitForText(label("backup_success_title"))
        click(label("ok"))
        // Clears earlier toasts so the await below sees only the cloud restore's toast, whose text
        // must mention the three notes.
        ShadowToast.reset()
        click(label("restore_cloud"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        rule.await { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("3"))
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText(label("appearance"))
    }

    @Test fun aBackupThatCannotBeWrittenIsReportedAsFailed() {
        val vm = rule.viewModel
        rule.await { vm.allNotesCount.value == 3 }
        // A plain file stands where the backups folder goes, so no backup file can be written.
        File(rule.activity.filesDir, "backups").writeText("")
        // Read before anything fails, so the failed sync can be shown to leave it unchanged.
        val lastSync = vm.preferencesManager.lastSyncTimestamp.value
        openSettings()
        click(label("create_backup"))
        rule.await { ShadowToast.getTextOfLatestToast() == label("backup_failed") }
        click(label("sync_details"))
        ShadowToast.reset()
        click(label("sync_now"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        rule.await { ShadowToast.getTextOfLatestToast() == label("backup_failed") }
        rule.onNodeWithText(label("backup_success_title")).assertDoesNotExist()
        assertEquals(lastSync, vm.preferencesManager.lastSyncTimestamp.value)
    }
}
