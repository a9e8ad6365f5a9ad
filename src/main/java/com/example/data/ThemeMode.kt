/*
 * Theme choices; stored by name, so renaming one resets saved choices to LIGHT.
 */
package com.example.data

enum class ThemeMode {
    LIGHT, DARK, SYSTEM
}
