/*
 * Asks for a new folder's name and colour in a dialog. The typed name and the chosen hex are held
 * in remembered local state. The ThemeColorPalette colours are laid out five swatches to a row,
 * with the selected swatch ringed and ticked. Save hands the trimmed name and the hex to
 * onAddFolder, and closing the dialog is left to the caller, either through onDismiss or by no
 * longer showing it.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.Language
import com.example.data.model.StringsHelper
import com.example.data.model.ThemeColorPalette

@Composable
fun NewFolderDialog(
    language: Language,
    onAddFolder: (String, String) -> Unit,
    onDismiss: () -> Unit
) {
    // The first palette colour is the starting choice, so getColors must return at least one entry
    // or first() throws.
    val colors = ThemeColorPalette.getColors()
    var name by remember { mutableStateOf("") }
    var colorHex by remember { mutableStateOf(colors.first().hex) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(StringsHelper.get("add_folder", language), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(StringsHelper.get("folder_name", language)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // chunked(5) splits the palette into rows of five, with the last row holding the
                // remainder: twelve colours give rows of 5, 5 and 2.
                colors.chunked(5).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Selection compares hex strings exactly, so the ring and tick follow the
                        // swatch tapped last. Each swatch gets a test tag built from its hex.
                        row.forEach { item ->
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .background(item.color, CircleShape)
                                    .border(2.dp, if (item.hex == colorHex) MaterialTheme.colorScheme.onSurface else Color.Transparent, CircleShape)
                                    .clickable { colorHex = item.hex }
                                    .testTag("color_${item.hex}"),
                                contentAlignment = Alignment.Center
                            ) {
                                // The tick is white on every swatch, whatever its colour.
                                if (item.hex == colorHex) Icon(Icons.Default.Check, contentDescription = null, tint = Color.White)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onAddFolder(name.trim(), colorHex) }, enabled = name.isNotBlank()) {
                // Save is enabled only when the name has a non-space character, so a blank name
                // never reaches onAddFolder. The name is trimmed first, so '  Work ' is passed as
                // 'Work'.
                Text(StringsHelper.get("save", language), fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(StringsHelper.get("cancel", language)) }
        },
        shape = RoundedCornerShape(8.dp)
    )
}
