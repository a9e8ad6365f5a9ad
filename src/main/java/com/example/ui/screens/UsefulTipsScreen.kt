package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.ui.MainViewModel

@Composable
fun UsefulTipsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
}
