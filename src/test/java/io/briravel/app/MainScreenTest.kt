/*
 * Covers the main screen's startup and its WebView callbacks. The start page loads hidden behind a
 * splash, and a commit-visible callback, a finish without a failed load, or a webview_loaded
 * bridge message each reveal it. The tests call the WebViewClient and WebChromeClient taken from
 * the shadow directly, so every callback runs synchronously, and the looper is idled only where
 * the reveal or the animation has to run. The tests also check the main-frame error count behind
 * the retry card, permission grants by origin, and the single answer the file chooser gives the
 * page.
 */
package io.briravel.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.*
import app.device.activityName
import android.webkit.*
import com.airbnb.lottie.LottieAnimationView
import config.UrlConfig
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val activity = startMain()
    private val web = activity.webView
    private val client = shadowOf(web).webViewClient
    private val chrome = shadowOf(web).webChromeClient
    /**
     * Visible means exactly VISIBLE, so both GONE and INVISIBLE count as hidden.
     */
    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    // Only whether it is for the main frame is read of a failed request.
    private fun request(mainFrame: Boolean) =
        Proxy.newProxyInstance(WebResourceRequest::class.java.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> mainFrame } as WebResourceRequest

    /**
     * A host-lookup failure, used for every error callback in these tests.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup"
    }

    private fun assertRevealed() {
        // The reveal is checked after 200 ms of main-looper time has passed.
        idleMain(200)
        assertFalse(visible(R.id.splash))
        assertEquals(1f, web.alpha)
        // The reveal also reports the VPN state to the page; it is false here because this test
        // sets up no VPN network.
        assertEquals("javascript: window?.onVpnConnectivityChanged(false)", activity.lastScript)
    }

    @Test
    fun startShowsTheSplashAndLoadsTheStartPageHidden() {
        assertEquals(UrlConfig.startUrl(), shadowOf(web).lastLoadedUrl)
        assertEquals("MainActivity", activity.activityName)
        // An alpha of 0 lets the page load while it stays invisible behind the splash.
        assertEquals(0f, web.alpha)
        assertTrue(visible(R.id.splash))
        assertFalse(visible(R.id.connection_failed))
        // Once the window is shown, the splash animation plays.
        (activity.window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true)
        val animation = activity.findViewById<LottieAnimationView>(R.id.splash_animation)
        val looper = shadowOf(activity.mainLooper)
        while (!animation.isAnimating && !looper.isIdle) looper.runOneTask()
        assertTrue(animation.isAnimating)
    }

    @Test
    fun commitVisibleRevealsThePage() {
        client.onPageCommitVisible(web, UrlConfig.startUrl())
        assertRevealed()
    }

    @Test
    fun finishRevealsThePageUnlessTheLoadFailed() {
        // A main-frame error marks the load as failed, so the next finish must not reveal the
        // page; a new onPageStarted clears that mark, and the finish after it reveals the page.
        client.onReceivedError(web, request(true), error)
        client.onPageFinished(web, UrlConfig.startUrl())
        assertTrue(visible(R.id.splash))
        client.onPageStarted(web, UrlConfig.startUrl(), null)
        client.onPageFinished(web, UrlConfig.startUrl())
        assertRevealed()
    }

    @Test
    fun webviewLoadedFromTheBridgeRevealsThePage() {
        activity.send("""{"type":"webview_loaded"}""")
        assertRevealed()
    }

    @Test
    fun fourMainFrameErrorsRetrySilentlyAndTheFifthShowsTheRetryCard() {
        // The counter ignores sub-resource errors, so the four main-frame errors after this one
        // stay silent and only the fifth shows the card.
        client.onReceivedError(web, request(false), error)
        repeat(4) { client.onReceivedError(web, request(true), error) }
        assertTrue(visible(R.id.splash))
        assertFalse(visible(R.id.connection_failed))
        client.onReceivedError(web, request(true), error)
        assertTrue(visible(R.id.connection_failed))
        assertFalse(visible(R.id.web_view))
        // Retry hides the card, shows the WebView again and starts a new count of errors.
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertFalse(visible(R.id.connection_failed))
        assertTrue(visible(R.id.web_view))
        // A fresh round: four more errors are silent again.
        repeat(4) { client.onReceivedError(web, request(true), error) }
        assertFalse(visible(R.id.connection_failed))
    }

    @Test
    fun webPermissionsAreGrantedOnlyToTheStartPageOrigin() {
        val answers = mutableListOf<String>()
        fun ask(origin: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers += "grant $origin" }
            override fun deny() { answers += "deny $origin" }
        })
        val start = Uri.parse(UrlConfig.startUrl())
        // Only the exact scheme and host of the start URL are granted; a different host or plain
        // http is denied.
        ask("${start.scheme}://${start.host}")
        ask("${start.scheme}://other.example")
        ask("http://${start.host}")
        // Only the first word of each answer is compared, in the order the requests were made.
        assertEquals(listOf("grant", "deny", "deny"), answers.map { it.substringBefore(' ') })
    }

    @Test
    fun theFileChooserAnswersThePageOnce() = withWebViewStatics {
        val answers = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // true means the client accepted the callback and started the picker.
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { answers += it?.toList() }, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val picked = Uri.parse("content://media/picked.png")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        // A second result for the same request must not answer the page again, so the list ends up
        // with one entry.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), answers)
        // Cancelling answers null.
        chrome.onShowFileChooser(web, ValueCallback { answers += it?.toList() }, params)
        // RESULT_CANCELED with no data answers the new callback with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answers.last())
    }
}
