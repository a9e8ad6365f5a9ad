/*
 * Pairs a theme color id with its hex string and Compose Color.
 */
package com.example.data.model

import androidx.compose.ui.graphics.Color

data class ThemeColorItem(val id: String, val hex: String, val color: Color)
