/*
 * Supplies the color C.pul as a function with no parameters, read on each call.
 */
package ch.bridania.app

import androidx.compose.ui.graphics.Color

object TopicColorPul : () -> Color { override fun invoke(): Color = C.pul }
