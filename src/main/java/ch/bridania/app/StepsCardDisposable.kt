package ch.bridania.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Lifecycle-Observer der Schritt-Kachel: an die Disposable gebunden, damit sie
// beim Verlassen wieder abgemeldet wird.
internal class StepsCardDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    /**
     * Runs when the effect is disposed; without it the observer would keep receiving events.
     */
    override fun dispose() { lifecycle.removeObserver(observer) }
}
