/*
 * Removes a lifecycle observer when the Compose effect that registered it is disposed, so the
 * observer stops receiving events.
 */
package ch.bridania.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class PermissionsNudgeDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
