/*
 * Opens seeded notes from the list and drives their detail screen: the info line with folder,
 * date, word count and character count, the star, copy and delete actions, the QR code, and PDF
 * export with sharing. Results are read from the DAO, the view model, the clipboard, Robolectric's
 * toast and started-activity records, and a zxing decode of the QR bitmap. For the PDF test,
 * StubPdfDocument replaces PdfDocument's native methods, so the written file holds the drawn text.
 */
package com.example

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.AppDatabase
import com.example.data.entity.NoteEntity
import com.example.ui.Screen
import com.example.ui.screens.noteAsText
import com.example.ui.screens.qrCodeBitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** The note detail screen (NoteDetailScreen), driven on screen from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class NoteDetailTest {
    @get:Rule(order = 0) val reset = ResetAppData()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val dao get() = AppDatabase.getDatabase(rule.activity).noteDao()
    private fun notes(): List<NoteEntity> = runBlocking { dao.getAllNotesForBackup() }
    private fun stored(note: NoteEntity) = notes().single { it.id == note.id }

    /** Opens a seeded note's detail as a tap in the notes list does. */
    private fun open(title: String): NoteEntity {
        rule.await { notes().size == 3 }
        val note = notes().single { it.title == title }
        rule.waitForText(title)
        rule.onNodeWithText(title).performClick()
        // Waiting for the QR Code icon confirms that the tap reached the detail screen before any
        // action is taken.
        rule.waitForNode(hasContentDescription("QR Code"))
        return note
    }

    private fun icon(description: String) = rule.onNodeWithContentDescription(description).performClick()

    @Test fun showsTheNoteThenStarsCopiesAndTrashesIt() {
        val note = open("Notizen & Aufgaben")
        // Counts words as runs of non-whitespace. split yields an empty first piece when the text
        // starts with whitespace, and the filter drops it: " a b" splits to "", "a", "b" and
        // counts 2.
        val words = note.content.split(Regex("\\s+")).count { it.isNotEmpty() }
        rule.onNode(hasText("Ideen") and isOnScreen).assertExists()
        rule.onNodeWithText(label("creation_date"), substring = true).assertExists()
        rule.onNodeWithText("$words ${label("words")} · ${note.content.length} ${label("characters")}").assertExists()

        icon(label("starred"))
        // The tasks note starts out starred, so one tap unstars it both in storage and in the note
        // being viewed.
        rule.await { !stored(note).isStarred && rule.viewModel.viewingNote.value?.isStarred == false }

        icon("Copy")
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip must equal noteAsText of the title and content, the same function the QR test
        // encodes.
        assertEquals(noteAsText(note.title, note.content), clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(label("copied_to_clipboard"), ShadowToast.getTextOfLatestToast())

        icon("Delete")
        rule.await { stored(note).isInTrash && rule.viewModel.currentScreen.value == Screen.NOTES_LIST }
    }

    @Test fun qrCodeDecodesBackToTheNoteText() {
        val note = open("Willkommen bei notize 26")
        icon("QR Code")
        rule.waitForText(label("qr_code_title"))
        rule.onNodeWithText(label("qr_code_desc")).assertExists()
        rule.onNodeWithContentDescription(label("qr_code")).assertExists()

        val text = noteAsText(note.title, note.content)
        // Encodes the text with qrCodeBitmap directly instead of reading the dialog's pixels, then
        // requires the decoded text to equal the input.
        val bitmap = qrCodeBitmap(text)!!
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // RGBLuminanceSource reads the ARGB pixel array row by row, and HybridBinarizer turns it
        // into the black-and-white matrix that QRCodeReader decodes.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(text, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Config(shadows = [StubPdfDocument::class])
    @Test fun pdfIsWrittenAndSharedAsAContentUri() {
        val note = open("Cloud- & Lokale Datensicherung")
        icon("PDF")
        val file = File(rule.activity.cacheDir, "exports/note_${note.id}.pdf")
        // With the stub in place, the file is the marker line followed by the drawn strings, so
        // finding the title and a word from the body shows that the content was drawn.
        assertTrue(file.readText().let { it.startsWith("%PDF") && note.title in it && "Backups" in it })

        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}

/**
 * Robolectric has no PdfDocument natives: pages draw on bitmap canvases, and writeTo writes a
 * "%PDF" line followed by the text drawn on them.
 */
@Implements(PdfDocument::class)
class StubPdfDocument {
    /**
     * One canvas for each started page, kept in order; writeTo reads their drawn text back.
     */
    private val canvases = mutableListOf<Canvas>()

    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)).also { canvases += it }
        // Page has no public constructor, so reflection builds one around the bitmap canvas for
        // the export code to draw on.
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
    }

    @Implementation fun finishPage(page: PdfDocument.Page) {}

    @Implementation fun writeTo(out: OutputStream) =
        out.write(("%PDF-stub\n" + canvases.joinToString("\n") { c ->
            shadowOf(c).let { sc -> (0 until sc.textHistoryCount).joinToString("\n") { sc.getDrawnTextEvent(it).text } }
        }).toByteArray())

    @Implementation fun close() {}
}
