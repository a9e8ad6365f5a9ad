/*
 * Shows a fixed list of usage tips under a title that follows the language preference. It also
 * defines TextLinesPage, which this screen and WhatIsNewScreen use to show their lines as bullets
 * inside SettingsPage. The lines themselves are passed through as given.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.StringsHelper
import com.example.ui.MainViewModel

@Composable
fun UsefulTipsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val language by viewModel.preferencesManager.language.collectAsState()
    // Fixed text, in the app's default language only.
    TextLinesPage(
        StringsHelper.get("useful_tips", language), onBack,
        listOf(
            "Lange auf eine Notiz tippen, um mehrere auszuwählen.",
            "Der Stern markiert wichtige Notizen; sie stehen unter „Markiert“.",
            "Mit Tags und dem Datumsfilter finden Sie Notizen schneller.",
            "Eine PIN in den Einstellungen schützt die ganze App.",
            "Erstellen Sie regelmäßig ein Backup und teilen Sie es."
        )
    )
}

/** A page of a few plain lines under a titled top bar. */
@Composable
internal fun TextLinesPage(title: String, onBack: () -> Unit, lines: List<String>) {
    SettingsPage(title, onBack) {
        // Each line becomes its own padded Text with a bullet prefix; an empty list shows no
        // lines.
        lines.forEach { Text("• $it", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
    }
}
