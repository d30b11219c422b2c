/*
 * Supplies the color C.sys as a function with no parameters, read on each call.
 */
package ch.bridania.app

import androidx.compose.ui.graphics.Color

object TopicColorSys : () -> Color { override fun invoke(): Color = C.sys }
