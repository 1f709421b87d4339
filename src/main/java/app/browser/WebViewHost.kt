package app.browser

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import config.UrlConfig
import io.briravel.app.MainActivity
import unnamed.WebViewBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Hosts the main content [WebView] together with its splash, retry and error
 * views: configures the WebView, handles file-chooser requests, retries failed
 * loads and fades the page in once it is shown.
 */
class WebViewHost(
    private val lifecycleOwner: LifecycleOwner,
    private val webView: WebView,
    private val splash: View,
    private val retryButton: CardView,
    private val connectionFailedTextView: View,
    private val animation: LottieAnimationView,
    private val onVpnConnected: () -> Unit,
    private val webViewEvents: () -> Unit,
) {
    /**
     * The owner must be a MainActivity; any other LifecycleOwner throws ClassCastException when
     * the host is constructed.
     */
    private val activity = lifecycleOwner as MainActivity

    // Firebase Performance trace for the main WebView load cycle; stopped when
    // the content is revealed.
    private var loadTrace: Trace? = null

    // Number of consecutive failed load attempts.
    private var retryCount = 0
    private val traceName = "webView_completed_load"
    /**
     * The first four consecutive main-frame failures retry silently, and the fifth shows the error
     * screen.
     */
    private val maxRetries = 4

    // true once the page has been successfully committed to screen.
    // Reset to false in onPageStarted so we know we are in a loading state.
    private var contentShown = false

    // true after onReceivedError but before the retry restarts loading.
    private var errorOccurred = false

    // Holds the pending reveal coroutine so a newer reveal or a final load
    // error can cancel it.
    private var revealJob: Job? = null

    // Origin of the page most recently requested in [startLoading]; only this
    // origin is granted web permission requests.
    private var contentOrigin: Uri? = null

    /**
     * The pending file-chooser callback. It is cleared after each answer so WebView never gets two
     * answers.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * registerForActivityResult must run before the activity is STARTED, so this host has to be
     * built early, such as in onCreate.
     */
    private val fileChooserLauncher =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            val callback = filePathCallback
            // parseResult gives null on cancel, which tells the page the chooser was dismissed.
            callback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    result.resultCode,
                    result.data,
                ),
            )
            // Cleared so a later onShowFileChooser does not answer this callback a second time.
            filePathCallback = null
        }

    private fun configureWebView(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportZoom(false)
            allowFileAccess = true
            allowContentAccess = true
            @Suppress("DEPRECATION")
            textZoom = 100
            mediaPlaybackRequiresUserGesture = false
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Trace creation runs off the main thread. Failures are only logged, and the page
                // load goes on without a trace.
                loadTrace = FirebasePerformance.getInstance().newTrace(traceName)
                loadTrace?.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Exposed to page scripts as window.AndroidWebView. The bridge's callback reveals the page
        // if it is still idle.
        this.webView.addJavascriptInterface(
            WebViewBridge(activity, this.webView, activity) { revealIfIdle() },
            "AndroidWebView",
        )

        this.webView.webChromeClient =
            object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Only the origin recorded in startLoading gets its requested resources. Any
                    // other origin is denied.
                    if (isContentOrigin(request.origin)) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }

                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams,
                ): Boolean {
                    // Cancel any existing callback before accepting a new one
                    this@WebViewHost.filePathCallback?.onReceiveValue(null)
                    this@WebViewHost.filePathCallback = filePathCallback

                    return try {
                        val intent = fileChooserParams.createIntent()
                        fileChooserLauncher.launch(intent)
                        // Returning true promises WebView that the stored callback will be
                        // answered.
                        true
                    } catch (_: Throwable) {
                        this@WebViewHost.filePathCallback = null
                        // Returning false hands the request back to WebView, so the stored
                        // callback is dropped.
                        false
                    }
                }
            }

        webView.webViewClient =
            object : WebViewClient() {
                /**
                 * Reveals the content as soon as the first frame of the page
                 * is visible.
                 */
                override fun onPageCommitVisible(
                    view: WebView,
                    url: String,
                ) {
                    revealContent()
                }

                /**
                 * Fallback once the page has finished loading.
                 *
                 * Guard: if content is already shown or loading failed, do nothing.
                 */
                override fun onPageFinished(
                    view: WebView,
                    url: String,
                ) {
                    // onPageFinished also fires after a failed load, so errorOccurred blocks a
                    // reveal of the error page.
                    if (!contentShown && !errorOccurred) {
                        revealContent()
                    }
                }

                override fun onPageStarted(
                    view: WebView,
                    url: String,
                    favicon: Bitmap?,
                ) {
                    // Reset error state so the retry can commit a fresh page.
                    errorOccurred = false
                    // Cleared so the reveal can run again for the new page.
                    contentShown = false
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Sub-resource failures such as images or scripts are ignored. Only main-frame
                    // failures count toward retries.
                    if (!request.isForMainFrame) return
                    handleLoadError()
                }
            }
    }

    /**
     * Called by [WebViewBridge]; reveals the content unless it is already
     * shown or loading failed.
     */
    private fun revealIfIdle() {
        if (!contentShown && !errorOccurred) revealContent()
    }

    private fun isContentOrigin(origin: Uri?): Boolean {
        val expected = contentOrigin ?: return false
        // A missing origin, or an expected URL with no host, never matches.
        if (origin == null || expected.host.isNullOrEmpty()) return false
        return origin.scheme.equals(expected.scheme, ignoreCase = true) &&
            origin.host.equals(expected.host, ignoreCase = true) &&
            origin.port == expected.port
    }

    /**
     * Transitions from the loading screen to the visible WebView on the
     * lifecycle scope, then notifies [onVpnConnected] and [webViewEvents].
     */
    private fun revealContent() {
        // Commit-visible, finished and the bridge can all call this. Cancelling leaves at most one
        // reveal queued.
        revealJob?.cancel()
        revealJob =
            lifecycleOwner.lifecycleScope.launch {
                // Re-checked here because an error or an earlier reveal can land between launch
                // and run.
                if (!contentShown && !errorOccurred) {
                    // Set before the UI work so any racing caller sees the page as already shown.
                    contentShown = true
                    // A shown page ends the run of consecutive failures.
                    retryCount = 0
                    splash.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                    // startLoading set alpha to 0, and this fades it to 1 over 150 ms.
                    webView.animate().alpha(1f).setDuration(150).start()
                    onVpnConnected.invoke()
                    loadTrace?.stop()
                    webViewEvents.invoke()
                }
            }
    }

    /** Shows the loading indicator and triggers the initial page load. */
    fun startLoading(url: String? = null) {
        // Stays VISIBLE so the page lays out and renders while hidden at alpha 0.
        webView.alpha = 0f
        webView.visibility = View.VISIBLE
        splash.visibility = View.VISIBLE
        animation.visibility = View.VISIBLE
        connectionFailedTextView.visibility = View.GONE
        animation.playAnimation()

        configureWebView(webView)
        val loadUrl = url ?: UrlConfig.startUrl()
        // Recorded before loadUrl so permission checks apply to this page.
        contentOrigin = Uri.parse(loadUrl)
        webView.loadUrl(loadUrl)
    }

    /**
     * Called when the main frame fails to load.  Stops the in-flight WebView
     * load and immediately restarts it.  After [maxRetries] consecutive
     * failures the error state is shown with the retry button.
     */
    private fun handleLoadError() {
        // Set first so the failed load's onPageFinished does not reveal.
        errorOccurred = true
        // The retry button and a revealed page reset this count.
        retryCount++

        if (retryCount <= maxRetries) {
            // Transparent retry — splash animation keeps running, no error UI visible.
            webView.stopLoading()
            // Reloads UrlConfig.startUrl(), not a URL passed to an earlier startLoading.
            startLoading()
            return
        }

        // Exhausted all retries — show the error screen.
        revealJob?.cancel()
        splash.visibility = View.VISIBLE
        webView.visibility = View.GONE
        connectionFailedTextView.visibility = View.VISIBLE
        animation.visibility = View.INVISIBLE
        // Resets the retry counter and reloads from the start URL.
        retryButton.setOnClickListener {
            // Gives the user a fresh set of silent retries.
            retryCount = 0
            startLoading()
        }
    }
}
