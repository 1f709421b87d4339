/*
 * Handles navigations from the popup WebView made for new-window requests. Links that the
 * dispatcher launches in another app stop there. Other http(s) pages load in the fragment's main
 * WebView, and any other scheme is left for the popup.
 */
package app.browser

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class DialogUrlClient(private val fragment: WebViewDialogFragment) : WebViewClient() {
    override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
        val context = fragment.requireContext()
        // Short-circuit evaluation means loadInSheet runs only when the dispatcher launched
        // nothing.
        return UrlDispatcher.handleUrl(context, request.url) || loadInSheet(request.url)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
        val context = fragment.requireContext()
        return UrlDispatcher.handleUrl(context, Uri.parse(url)) || loadInSheet(Uri.parse(url))
    }

    // The popup is never shown, so its web pages load in the sheet's own WebView.
    private fun loadInSheet(uri: Uri): Boolean {
        if (uri.scheme != "http" && uri.scheme != "https") return false
        fragment.view?.findViewById<WebView>(R.id.web)?.loadUrl(uri.toString())
        return true
    }
}
