/*
 * Lists fixed feature notes through TextLinesPage. Only the title is looked up with StringsHelper
 * in the language collected from the preferences manager, so a language change updates the title
 * and leaves the lines as they are.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.data.model.StringsHelper
import com.example.ui.MainViewModel

@Composable
fun WhatIsNewScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val language by viewModel.preferencesManager.language.collectAsState()
    // Fixed text, in the app's default language only.
    TextLinesPage(
        StringsHelper.get("new_features", language), onBack,
        listOf(
            "Checklisten neben Textnotizen.",
            "Tags, Datumsfilter und neue Sortierungen.",
            "20 Designfarben und ein dunkles Design.",
            "Backups als JSON oder BKP, auch in der Cloud.",
            "Notizen als PDF oder QR-Code teilen."
        )
    )
}
