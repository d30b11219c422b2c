/*
 * Serves the app's colours from one object: every getter calls pick, which returns the dark or the
 * light ARGB value according to the light flag. Because light is Compose state, any composable
 * reading a colour is recomposed when the flag changes, so switching theme takes one assignment.
 */
package ch.bridania.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/* ── Themed colours ────────────────────────────────────────────────────────────
 * One place holds the whole palette. Each entry renders the dark or the light
 * value depending on [light]. */
object C {
    /**
     * Starts false, so every colour renders its first (dark) argument until something sets this
     * flag.
     */
    var light by mutableStateOf(false)
    /**
     * Takes 0xAARRGGBB longs with the dark value first and the light second; swapping them at a
     * call site inverts that entry.
     */
    private fun pick(dk: Long, lt: Long) = Color(if (light) lt else dk)

    val bg        get() = pick(0xFF0B2230, 0xFFF2F7F8)
    val surface   get() = pick(0xFF12313F, 0xFFFFFFFF)
    val surface2  get() = pick(0xFF173B4B, 0xFFEAF4F3)
    val ink       get() = pick(0xFFE8F4F4, 0xFF0F3346)
    val muted     get() = pick(0xFF92AFB8, 0xFF5A7787)
    val line      get() = pick(0x1AE8F4F4, 0x1A0F3346)   // ink at 10 % opacity

    val sys 	  get() = pick(0xFF5AA2E8, 0xFF1E6FBF)
    val dia 	  get() = pick(0xFF3CCBAE, 0xFF14A38B)
    val pul 	  get() = pick(0xFF5CC9D9, 0xFF1E9BB0)
    val out 	  get() = pick(0xFFF29A3F, 0xFFC76A12)
    val alert 	  get() = pick(0xFFF0A35E, 0xFFB8641D)
    val voice 	  get() = pick(0xFF4A9FD8, 0xFF2A8BC4)

    val terra 	  get() = pick(0xFF6CC7E0, 0xFF2389AE)
    val whatsApp  get() = pick(0xFF1FAF5A, 0xFF128C46)
    val mail 	  get() = pick(0xFF4A9FD8, 0xFF2A8BC4)
    val gradA	  get() = pick(0xFF1E8E78, 0xFF66D9A5)
    val gradB	  get() = pick(0xFF1B6E8E, 0xFF33B4A6)
    val gradC	  get() = pick(0xFF14476A, 0xFF3793C4)
    // same value in both modes
    val vivA 	  get() = pick(0xFF12D6A3, 0xFF12D6A3)
    val vivB 	  get() = pick(0xFF0FA3C9, 0xFF0FA3C9)
    val vivC 	  get() = pick(0xFF2563EB, 0xFF2563EB)

    val glassA	  get() = pick(0xFF0C1B27, 0xFFFFFFFF)
    val glassB	  get() = pick(0xFF07111A, 0xFFEEF7FF)
}
