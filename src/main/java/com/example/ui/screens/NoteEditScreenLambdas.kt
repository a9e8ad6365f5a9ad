/*
 * More shared top-level icon lambdas, in two groups: fixed white icons, and icons tinted with
 * MaterialTheme.colorScheme.primary. The primary tint is read each time the lambda composes, so it
 * follows whichever MaterialTheme encloses the call site. emptyComposable draws nothing and fills
 * a slot that needs a composable.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ── Composable lambdas for NoteEditScreen ───────────────────────────────────
val emptyComposable: @Composable () -> Unit = {}
/**
 * Needs its own name because two top-level vals in one package cannot share the name backIcon.
 */
val editScreenBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
val folderIcon: @Composable () -> Unit = { Icon(Icons.Default.Folder, "Folder", tint = Color.White) }
val paletteIcon: @Composable () -> Unit = { Icon(Icons.Default.Palette, "Color", tint = Color.White) }
val shareIcon: @Composable () -> Unit = { Icon(Icons.Default.Share, "Share", tint = Color.White) }
val trashIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, "Trash", tint = Color.White) }
/**
 * Shrunk to 12 dp from the Material 3 Icon default of 24 dp, so the close mark fits inside a tag.
 */
val removeTagIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Remove tag", modifier = Modifier.size(12.dp), tint = MaterialTheme.colorScheme.primary) }
val addTagIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, "Add tag", tint = MaterialTheme.colorScheme.primary) }
/**
 * Draws the Check image but is announced as "Add".
 */
val checkIcon: @Composable () -> Unit = { Icon(Icons.Default.Check, "Add", tint = MaterialTheme.colorScheme.primary) }
