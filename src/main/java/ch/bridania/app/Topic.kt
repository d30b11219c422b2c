package ch.bridania.app

import androidx.compose.ui.graphics.Color

// A topic entry: its key, label and icon resources, and colour.
internal class Topic(val key: String, val label: Int, val icon: Int, val color: () -> Color)
