package ch.bridania.app

import androidx.compose.ui.graphics.Color

// A selectable theme: its key, label resource and preview colour.
internal class Theme(val key: String, val label: Int, val color: () -> Color)
