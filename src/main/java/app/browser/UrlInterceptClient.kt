/*
 * Sends every navigation in the sheet's main WebView through UrlDispatcher; true cancels the load
 * and false lets it continue. onPageStarted repeats the check for loads that skip the override,
 * such as loadUrl calls.
 */
package app.browser

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class UrlInterceptClient(private val context: Context) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        val uri = Uri.parse(url)
        if (UrlDispatcher.handleUrl(context, uri)) {
            // Halts the page once another app has taken the URL.
            view.stopLoading()
            return
        }
        super.onPageStarted(view, url, favicon)
    }
    
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return UrlDispatcher.handleUrl(context, request.url)
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return UrlDispatcher.handleUrl(context, Uri.parse(url))
    }
}
