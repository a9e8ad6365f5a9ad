/*
 * Shows a modal summary of a finished backup, built from one BackupInfo, with every label looked
 * up through StringsHelper for the given language. BackupCompletedDialog builds the AlertDialog
 * and hands each label and value pair to InfoRow, which stacks them vertically. The OK button and
 * the dialog's own dismiss request both call onDismiss, while the other button sends the same
 * BackupInfo to the share sheet. The dialog keeps no visibility state, so the caller shows or
 * hides it by composing it or not.
 */
package com.example.ui.components

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BackupInfo
import com.example.data.model.Language
import com.example.data.model.StringsHelper

/**
 * Confirmation dialog shown after a backup, listing its creation date,
 * file name, file size and storage location.
 *
 * The Share action launches the Android share sheet via [Intent.ACTION_SEND],
 * passing the file name as subject and the backup JSON as text.
 */
@Composable
fun BackupCompletedDialog(
    backupInfo: BackupInfo,
    language: Language,
    onDismiss: () -> Unit
) {
    // The context is read here, in composable scope, because the share lambda runs later from a
    // click, where LocalContext cannot be read.
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = StringsHelper.get("backup_success_title", language),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // A divider at half the default alpha separates the title from the info rows.
                HorizontalDivider(
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = DividerDefaults.color.copy(alpha = 0.5f)
                )

                // Creation date
                InfoRow(
                    label = StringsHelper.get("creation_date", language),
                    value = backupInfo.creationDate
                )
                // Spacers sit only between rows, so the last row has no trailing gap.
                Spacer(modifier = Modifier.height(10.dp))

                // Filename
                InfoRow(
                    label = StringsHelper.get("filename", language),
                    value = backupInfo.filename
                )
                Spacer(modifier = Modifier.height(10.dp))

                // Filesize (pre-formatted)
                InfoRow(
                    label = StringsHelper.get("filesize", language),
                    value = backupInfo.fileSizeFormatted
                )
                Spacer(modifier = Modifier.height(10.dp))

                // Storage location
                InfoRow(
                    label = StringsHelper.get("storage_location", language),
                    value = backupInfo.storageLocation
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // This button only dismisses, using the same callback as onDismissRequest.
                Text(
                    text = StringsHelper.get("ok", language),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            val onShare = remember(backupInfo, context) {
                {
                    // The enclosing lambda is remembered with backupInfo and context as keys, so
                    // it is rebuilt when either changes and never shares an earlier backup's JSON
                    // after recomposing with new data.
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        // The plain-text type matches sending the JSON inline as text rather than
                        // as a file attachment.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, backupInfo.filename)
                        putExtra(Intent.EXTRA_TEXT, backupInfo.backupJson)
                    }
                    // The chooser wrapper always shows the system picker, titled with the file
                    // name, and the dialog stays open because onDismiss is not called here.
                    context.startActivity(Intent.createChooser(shareIntent, backupInfo.filename))
                }
            }
            TextButton(onClick = onShare) {
                Text(
                    text = StringsHelper.get("actions", language),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        shape = RoundedCornerShape(8.dp)
    )
}

/**
 * Places the label above the value, in a smaller and muted font, and sets no line limit, so a long
 * file name or path wraps instead of being cut.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}
