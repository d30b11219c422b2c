/*
 * Destroys the WebView held in the state when the Compose effect ends. If no WebView was set,
 * nothing happens.
 */
package ch.bridania.app

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class WebViewDisposable(private val web: MutableState<WebView?>) : DisposableEffectResult {
    override fun dispose() {
        web.value?.destroy()
    }
}
