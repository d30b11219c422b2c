package ch.bridania.app

import androidx.compose.ui.graphics.Color

// A news topic of the tips list: its key (as in NewsItem.topic), label resource and colour.
internal class Theme(val key: String, val label: Int, val color: () -> Color)
