/*
 * Supplies the color C.dia as a function with no parameters, read on each call.
 */
package ch.bridania.app

import androidx.compose.ui.graphics.Color

object TopicColorDia : () -> Color { override fun invoke(): Color = C.dia }
