/*
 * Top-level composable lambdas that each draw one Material icon tinted white, with a fixed content
 * description that accessibility services read aloud. Because they are top-level vals, each lambda
 * is created once and the same instance is shared by every caller, so passing one as an icon slot
 * adds no new lambda per recomposition.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color

// ── Composable lambdas for NoteDetailScreen ─────────────────────────────────
val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
/**
 * Uses the default-set Edit image; the description "Edit" is the spoken label.
 */
val editIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, "Edit", tint = Color.White) }
val qrCodeIcon: @Composable () -> Unit = { Icon(Icons.Default.QrCode, "QR Code", tint = Color.White) }
val pdfIcon: @Composable () -> Unit = { Icon(Icons.Default.PictureAsPdf, "PDF", tint = Color.White) }
val copyIcon: @Composable () -> Unit = { Icon(Icons.Default.ContentCopy, "Copy", tint = Color.White) }
/**
 * The same Delete image reappears in the edit-screen set under the label "Trash".
 */
val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, "Delete", tint = Color.White) }
