/*
 * Steers a WebView that shows one news source and reports to the caller through three Compose
 * states. Links to the source's hosts load in place. Any other link is blocked and sets outside.
 * History changes refresh canBack, and load errors of the main frame set failed.
 */
package ch.bridania.app

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

/** Keeps links to the source's own hosts inside the reader; any other link sets [outside]. */
internal class SourcePageWebViewClient(
    private val source: NewsSource,
    private val outside: MutableState<Boolean>,
    private val canBack: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val target = request.url.toString()
        // Returning false lets the WebView load the link itself. Returning true cancels the load,
        // so the caller must act on outside.
        if (NewsLogic.ownLink(target, source.hosts)) return false
        outside.value = true
        return true
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        // Runs on every history change, including reloads, so a back control stays current.
        canBack.value = view.canGoBack()
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Errors from subresources such as images are ignored, and failed is never reset here.
        if (request.isForMainFrame) failed.value = true
    }
}
