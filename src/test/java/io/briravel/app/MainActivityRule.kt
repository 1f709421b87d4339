package io.briravel.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.*
import android.webkit.*
import androidx.core.view.children
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import unnamed.WebViewBridge

/** Starts the main activity as the launcher does and plays the page's part of the bridge. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun idleMain(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

val MainActivity.webView: WebView get() = findViewById(R.id.web_view)

/** Sends [json] as the page's `window.AndroidWebView.onMessage(json)` call. */
fun MainActivity.send(json: String) {
    (shadowOf(webView).getJavascriptInterface("AndroidWebView") as WebViewBridge).onMessage(json)
    idleMain()
}

val MainActivity.lastScript: String? get() = shadowOf(webView).lastEvaluatedJavascript

/** The first view in this tree, depth first, that [matches]. */
fun View.find(matches: (View) -> Boolean): View? =
    if (matches(this)) this else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(matches) }

/** Runs [block] with the system WebView's file-chooser result parsing, which Robolectric lacks. */
fun withWebViewStatics(block: () -> Unit) {
    val loader = WebViewFactoryProvider::class.java.classLoader
    val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
        (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
    val provider = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
    val field = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
    field.set(null, provider)
    try {
        block()
    } finally {
        field.set(null, null)
    }
}
