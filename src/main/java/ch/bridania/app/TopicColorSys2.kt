/*
 * Supplies the color C.sys, as TopicColorSys does, read on each call.
 */
package ch.bridania.app

import androidx.compose.ui.graphics.Color

object TopicColorSys2 : () -> Color { override fun invoke(): Color = C.sys }
