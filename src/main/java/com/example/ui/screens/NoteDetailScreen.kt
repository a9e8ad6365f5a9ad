/*
 * Shows one note read-only and offers ways to pass it on. Everything is derived from the note it
 * is given: a plain-text form for copying and the QR code, a parsed item list when the note is a
 * checklist, and word and character counts. Top-bar actions either go to the view model for
 * navigation, editing and trash, or build a PDF in the cache and share it through the
 * FileProvider. qrCodeBitmap serves the QR dialog and writeNotePdf serves the export button.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import android.text.TextPaint
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.example.data.entity.FolderEntity
import com.example.data.entity.NoteEntity
import com.example.data.model.Language
import com.example.data.model.StringsHelper
import com.example.data.model.ThemeColorPalette
import com.example.ui.MainViewModel
import com.example.ui.Screen
import com.example.ui.toggleStarredNote
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** The QR code of text, or null when text is empty or too long for a QR code. */
internal fun qrCodeBitmap(text: String, size: Int = 512): Bitmap? = runCatching {
    // Encodes as UTF-8 so non-ASCII text keeps its characters. Any encoder failure is caught by
    // runCatching and becomes null.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
    val w = matrix.width
    // Fills the pixels row by row: index it maps to column it % w and row it / w, so with w = 512
    // index 513 is column 1 of row 1. Set modules are black and the rest white.
    val pixels = IntArray(w * matrix.height) { if (matrix[it % w, it / w]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
    Bitmap.createBitmap(pixels, w, matrix.height, Bitmap.Config.ARGB_8888)
}.getOrNull()

/** Writes the note as A4 pages to cacheDir/exports/, the folder that the FileProvider shares. */
internal fun writeNotePdf(context: Context, note: NoteEntity): File {
    val paint = TextPaint().apply { textSize = 12f; isAntiAlias = true }
    // Text width is the A4 page width of 595 points minus 40-point margins on both sides, which
    // gives 515.
    val width = 595f - 2 * 40f
    // Each paragraph breaks into lines that fit the page width, at a space where there is one.
    val lines = noteAsText(note.title, note.content).lines().flatMap { paragraph ->
        val out = mutableListOf<String>()
        var rest = paragraph
        // A do-while loop, so an empty paragraph still yields one empty line and blank lines
        // survive in the PDF.
        do {
            // breakText counts how many characters fit in the width. At least one is always taken,
            // so a glyph wider than the page cannot stall the loop.
            var n = paint.breakText(rest, true, width, null).coerceAtLeast(1)
            // When the cut falls inside the paragraph, back up to the last space at or before it
            // and keep that space on this line. A space at index 0, or no space at all, keeps the
            // hard cut. For example, rest 'aaa bbb' with n = 5 finds the space at 3 and takes 'aaa
            // '.
            if (n < rest.length) rest.lastIndexOf(' ', n).let { if (it > 0) n = it + 1 }
            out += rest.take(n)
            rest = rest.drop(n)
        } while (rest.isNotEmpty())
        out
    }
    val pdf = PdfDocument()
    // 45 lines fit a page: the first baseline at 60 and a 16-point step put the last at 60 + 44 ×
    // 16 = 764, inside the 842-point height. Page numbers start at 1.
    lines.chunked(45).forEachIndexed { i, pageLines ->
        val page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, i + 1).create())
        pageLines.forEachIndexed { j, line -> page.canvas.drawText(line, 40f, 60f + j * 16f, paint) }
        pdf.finishPage(page)
    }
    // The name depends only on the note id, so exporting the same note again overwrites the
    // earlier file.
    val file = File(context.cacheDir, "exports/note_${note.id}.pdf")
    file.parentFile?.mkdirs()
    file.outputStream().use { pdf.writeTo(it) }
    pdf.close()
    return file
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteDetailScreen(viewModel: MainViewModel, note: NoteEntity, foldersList: List<FolderEntity>, language: Language) {
    // Collected as state so the text sizes follow the preference while the screen is open.
    val fontSize by viewModel.preferencesManager.fontSize.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showQr by remember { mutableStateOf(false) }
    fun s(key: String) = StringsHelper.get(key, language)

    // Copying and the QR code share this title-and-content text. For a checklist, the content is
    // in its stored '[ ] item' form.
    val text = noteAsText(note.title, note.content)
    val items = if (note.noteType == "checklist") parseChecklist(note.content) else null
    // Counts leave out checklist marks because items are joined by line breaks. Splitting on
    // whitespace runs and dropping empty pieces makes '  two  words ' count 2. The character count
    // is body.length, spaces included.
    val body = items?.joinToString("\n") { it.text } ?: note.content
    val words = body.split(Regex("\\s+")).count { it.isNotEmpty() }
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }
    // A null folderId, or one matching no folder, shows the no-folder label and no colour dot.
    val folder = foldersList.find { it.id == note.folderId }

    // The PDF is rebuilt on each tap of its button and shared with read permission granted to the
    // receiving app. The authority string must match the FileProvider the app declares, or
    // getUriForFile throws.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { IconButton(onClick = { viewModel.navigateTo(Screen.NOTES_LIST) }) { backIcon() } },
                actions = {
                    IconButton(onClick = { viewModel.openNoteForEdit(note) }) { editIcon() }
                    IconButton(onClick = { showQr = true }) { qrCodeIcon() }
                    IconButton(onClick = {
                        val uri = FileProvider.getUriForFile(context, "com.example.fileprovider", writeNotePdf(context, note))
                        val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(Intent.createChooser(send, s("export_pdf")))
                    }) { pdfIcon() }
                    IconButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText(note.title, text))
                        Toast.makeText(context, s("copied_to_clipboard"), Toast.LENGTH_SHORT).show()
                    }) { copyIcon() }
                    IconButton(onClick = { viewModel.moveToTrash(note) }) { deleteIcon() }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primary)
            )
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The star sits by the title: with it, the top bar would not fit a 360dp screen.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title is six sp larger than the body: a 15 sp body (NORMAL) gives a 21 sp
                // title.
                Text(note.title, Modifier.weight(1f), fontSize = (fontSize.textSp + 6).sp, fontWeight = FontWeight.Bold)
                // Runs in a coroutine of this screen's scope, which is cancelled when the screen
                // leaves composition. The icon reflects the note passed in, so it changes only
                // when the caller supplies an updated note.
                IconButton(onClick = { scope.launch { viewModel.toggleStarredNote(note) } }) {
                    Icon(if (note.isStarred) Icons.Default.Star else Icons.Default.StarBorder, s("starred"), tint = MaterialTheme.colorScheme.primary)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (folder != null) ColorDot(folder.colorHex, 14)
                Text(folder?.name ?: s("no_folder"), Modifier.padding(start = 8.dp))
            }
            Text("${s("creation_date")} ${dateFormat.format(Date(note.createdAt))}", style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Update, null, Modifier.size(16.dp))
                Text(dateFormat.format(Date(note.updatedAt)), Modifier.padding(start = 4.dp), style = MaterialTheme.typography.bodySmall)
            }
            note.reminderTime?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Alarm, s("reminders"), Modifier.size(16.dp))
                    Text(dateFormat.format(Date(it)), Modifier.padding(start = 4.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
            if (note.tags.isNotBlank()) Text("${s("tags")}: ${note.tags}", style = MaterialTheme.typography.bodySmall)
            // Note colours are light, so the text on them stays dark in either theme.
            Card(
                colors = CardDefaults.cardColors(containerColor = ThemeColorPalette.getColor(note.colorHex), contentColor = Color.Black),
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(Modifier.padding(16.dp)) {
                    // Text notes show their content as written. Checklists draw one row per parsed
                    // item, with a ticked or empty box and strike-through on ticked items.
                    if (items == null) {
                        Text(note.content, fontSize = fontSize.textSp.sp)
                    } else {
                        // Each row merges into one accessibility node that reports the item's
                        // ticked state, since the box icon has no description.
                        items.forEach { item ->
                            Row(
                                Modifier.semantics(mergeDescendants = true) { toggleableState = ToggleableState(item.checked) },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(if (item.checked) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank, null)
                                Text(
                                    item.text,
                                    Modifier.padding(start = 8.dp),
                                    fontSize = fontSize.textSp.sp,
                                    textDecoration = if (item.checked) TextDecoration.LineThrough else null
                                )
                            }
                        }
                    }
                }
            }
            HorizontalDivider()
            Text("$words ${s("words")} · ${body.length} ${s("characters")}", style = MaterialTheme.typography.bodySmall)
        }
    }

    // The bitmap is built only while the dialog is open and is remembered per text, so
    // recomposition does not encode it again. When encoding fails, the dialog shows only its
    // description.
    if (showQr) {
        val qr = remember(text) { qrCodeBitmap(text)?.asImageBitmap() }
        AlertDialog(
            onDismissRequest = { showQr = false },
            title = { Text(s("qr_code_title")) },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(s("qr_code_desc"))
                    if (qr != null) Image(qr, s("qr_code"), Modifier.padding(top = 16.dp).size(240.dp))
                }
            },
            confirmButton = { TextButton(onClick = { showQr = false }) { Text(s("ok")) } }
        )
    }
}
