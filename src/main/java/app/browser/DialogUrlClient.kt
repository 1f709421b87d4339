package app.browser

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class DialogUrlClient(private val fragment: WebViewDialogFragment) : WebViewClient() {
    override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
        val context = fragment.requireContext()
        return UrlDispatcher.handleUrl(context, request.url)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
        val context = fragment.requireContext()
        return UrlDispatcher.handleUrl(context, Uri.parse(url))
    }
}
