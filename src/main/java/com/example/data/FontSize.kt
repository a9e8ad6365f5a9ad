package com.example.data

/**
 * stringKey is the StringsHelper label; textSp is the size of a note's text.
 */
enum class FontSize(val stringKey: String, val textSp: Int) {
    SMALL("font_small", 13),
    NORMAL("font_normal", 15),
    LARGE("font_large", 18),
    HUGE("font_huge", 22)
}
