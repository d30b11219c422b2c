/*
 * Supplies the color C.voice as a function with no parameters, read on each call.
 */
package ch.bridania.app

import androidx.compose.ui.graphics.Color

object TopicColorVoice : () -> Color { override fun invoke(): Color = C.voice }
