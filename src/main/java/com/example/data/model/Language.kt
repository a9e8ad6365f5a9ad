/*
 * Enumerates the supported languages, each with a code and a display name in its own language.
 */
package com.example.data.model

enum class Language(val code: String, val displayName: String) {
    TR("tr", "Türkçe"),
    DE("de", "Deutsch"),
    EN("en", "English"),
    FR("fr", "Français"),
    ES("es", "Español"),
    PT("pt", "Português"),
    IT("it", "Italiano"),
    RU("ru", "Русский");

    companion object {
        /**
         * Compares codes ignoring case, so "DE" gives DE; any code with no match gives EN.
         */
        fun fromCode(code: String): Language {
            return entries.find { it.code.equals(code, ignoreCase = true) } ?: EN
        }
    }
}
