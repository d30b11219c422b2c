/*
 * Removes a lifecycle observer when the owning Compose effect leaves composition, so it stops
 * receiving lifecycle events afterwards.
 */
package ch.bridania.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class CardsScreenDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
