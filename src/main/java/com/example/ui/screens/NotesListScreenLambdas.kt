/*
 * Provides ready-made composable lambdas that draw the icons and small labels of the notes list
 * screen. Each value is created once, when the object is first used, so every caller passes the
 * same lambda instance instead of building a new one at each recomposition. The white-tinted
 * icons, except the gold star, are for a dark surface.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ListIcons {
    /**
     * Its Close icon is the same as closeSearchIcon's; only the content description differs, so
     * screen readers can tell the two actions apart.
     */
    internal val cancelSelectionIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Cancel selection", tint = Color.White)
    }
    internal val starAllIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Star, contentDescription = "Star all", tint = Color(0xFFFFD700))
    }
    internal val closeSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close Search", tint = Color.White)
    }
    internal val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, contentDescription = "Menu", tint = Color.White)
    }
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = "Search", tint = Color.White)
    }
    internal val sortIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Sort, contentDescription = "Sort", tint = Color.White)
    }
    internal val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = "More", tint = Color.White)
    }
    /**
     * These three icons have a null description, so accessibility services skip them as
     * decorative. With no tint given, they take Icon's default tint from the surrounding content
     * color.
     */
    internal val syncIcon: @Composable () -> Unit = {
        Icon(Icons.Default.CloudSync, contentDescription = null)
    }
    internal val restoreIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Restore, contentDescription = null)
    }
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, contentDescription = null)
    }
    /**
     * Draws nothing, for slots that need a composable but should stay empty.
     */
    internal val emptyContent: @Composable () -> Unit = { }
    internal val pinLabel: @Composable () -> Unit = { Text("PIN") }
    /**
     * These two icons read their colors from MaterialTheme at composition time, so they follow
     * theme changes. They are drawn at 18 dp instead of Icon's default size.
     */
    internal val restoreNoteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Restore, contentDescription = "Restore", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
    }
    internal val deleteNoteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "Delete", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
    }
}
