package ch.bridania.app

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/** Clears the secure flag and puts the previous brightness back (-1 when there was none). */
internal class CardShowDisposable(
    private val window: Window?, private val before: Float?,
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The attributes must be reassigned for brightness to apply. A value of -1f returns
        // control to the system brightness.
        window?.attributes = window?.attributes?.also { it.screenBrightness = before ?: -1f }
    }
}
