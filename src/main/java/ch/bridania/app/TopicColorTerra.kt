/*
 * Supplies the color C.terra as a function with no parameters, read on each call.
 */
package ch.bridania.app

import androidx.compose.ui.graphics.Color

object TopicColorTerra : () -> Color { override fun invoke(): Color = C.terra }
