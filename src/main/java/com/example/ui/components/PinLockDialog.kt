/*
 * Shows a modal dialog where the user types a masked four-digit PIN and passes it to the caller's
 * check. Two remembered state values hold the typed text and an error flag. The keyboard Done
 * action and the OK button both submit only when exactly four digits are present. A false result
 * from onPinEntered turns on the error flag, which marks the field and shows a localized wrong-PIN
 * line, and any accepted edit clears it again.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Language
import com.example.data.model.StringsHelper

@Composable
fun PinLockDialog(
    isSettingNewPin: Boolean = false,
    language: Language,
    onPinEntered: (String) -> Boolean, // returning false shows the wrong-PIN error
    onDismiss: () -> Unit
) {
    // The text survives recomposition but not removal of the dialog from composition, so each new
    // showing starts empty.
    var pinText by remember { mutableStateOf("") }
    var isError by remember { mutableStateOf(false) }

    // Back presses and outside taps call onDismiss, the same as the Cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = StringsHelper.get(if (isSettingNewPin) "set_pin" else "enter_pin", language),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                OutlinedTextField(
                    value = pinText,
                    onValueChange = { 
                        if (it.length <= 4 && it.all { c -> c.isDigit() }) {
                            // An edit is dropped whole unless the result has at most four digits
                            // and nothing else, so pasting "12a" or "12345" leaves the previous
                            // value unchanged.
                            pinText = it
                            // Any accepted edit, including deleting a digit, hides the wrong-PIN
                            // message.
                            isError = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("....") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    keyboardActions = KeyboardActions(onDone = {
                        if (pinText.length == 4) {
                            // With fewer than four digits, Done does nothing. After a rejected PIN
                            // the digits stay in the field and the dialog stays open, so closing
                            // on success is up to the caller.
                            val isSuccess = onPinEntered(pinText)
                            if (!isSuccess) isError = true
                        }
                    }),
                    singleLine = true,
                    isError = isError,
                    visualTransformation = PasswordVisualTransformation()
                )
                // This line appears only after a submit was rejected and before the next accepted
                // edit.
                if (isError) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = StringsHelper.get("wrong_pin", language),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (pinText.length == 4) {
                        // The enabled flag below already blocks this button under four digits, and
                        // this check repeats that guard.
                        val isSuccess = onPinEntered(pinText)
                        if (!isSuccess) isError = true
                    }
                },
                enabled = pinText.length == 4
            ) {
                Text(StringsHelper.get("ok", language), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(StringsHelper.get("cancel", language), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        shape = RoundedCornerShape(8.dp)
    )
}
