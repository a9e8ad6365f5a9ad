/*
 * Defines a fixed palette of selectable theme colors and turns stored hex strings into Compose
 * colors. Each entry keeps its hex text beside a Color built from the same six digits with an
 * opaque alpha byte, so the text and the value describe one color. getColor parses any hex string,
 * not only the palette's entries.
 */
package com.example.data.model

import androidx.compose.ui.graphics.Color

object ThemeColorPalette {
    val DefaultTurquoise = "#00897B"
    val DefaultBlue = "#00897B"

    /**
     * The order here is the order getColors returns, and every id is distinct.
     */
    private val Colors = listOf(
        ThemeColorItem("turquoise", DefaultTurquoise, Color(0xFF00897B)),
        ThemeColorItem("cyan", "#00ACC1", Color(0xFF00ACC1)),
        ThemeColorItem("classic_blue", "#0288D1", Color(0xFF0288D1)),
        ThemeColorItem("royal_blue", "#1E88E5", Color(0xFF1E88E5)),
        ThemeColorItem("indigo", "#3949AB", Color(0xFF3949AB)),
        ThemeColorItem("purple", "#7B1FA2", Color(0xFF7B1FA2)),
        ThemeColorItem("magenta", "#AD1457", Color(0xFFAD1457)),
        ThemeColorItem("red", "#E53935", Color(0xFFE53935)),
        ThemeColorItem("deep_orange", "#F4511E", Color(0xFFF4511E)),
        ThemeColorItem("orange", "#FB8C00", Color(0xFFFB8C00)),
        ThemeColorItem("amber", "#FFA000", Color(0xFFFFA000)),
        ThemeColorItem("lime", "#C0CA33", Color(0xFFC0CA33)),
        ThemeColorItem("olive", "#9E9D24", Color(0xFF9E9D24)),
        ThemeColorItem("green_light", "#4CAF50", Color(0xFF4CAF50)),
        ThemeColorItem("pine_green", "#2E7D32", Color(0xFF2E7D32)),
        ThemeColorItem("teal_deep", "#004D40", Color(0xFF004D40)),
        ThemeColorItem("rust", "#D84315", Color(0xFFD84315)),
        ThemeColorItem("brown", "#5D4037", Color(0xFF5D4037)),
        ThemeColorItem("charcoal", "#424242", Color(0xFF424242)),
        ThemeColorItem("slate", "#37474F", Color(0xFF37474F))
    )

    /**
     * Each call returns the same list instance.
     */
    fun getColors(): List<ThemeColorItem> = Colors

    // Falls back to turquoise for blank or unparseable input
    fun getColor(hex: String?): Color {
        if (hex.isNullOrBlank()) return Color(0xFF00897B)
        return try {
            // parseColor returns an ARGB Int, so "#1E88E5" yields 0xFF1E88E5, the royal_blue
            // entry's value.
            Color(android.graphics.Color.parseColor(hex))
        } catch (e: Exception) {
            Color(0xFF00897B)
        }
    }
}
