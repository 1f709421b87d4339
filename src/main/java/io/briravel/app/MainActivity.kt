/*
 * Hosts the web app in a WebView and carries out the native actions that the page's bridge asks
 * for: clipboard, sharing, dialing, downloads, media picking, Google sign-in and permission
 * requests. Results go back to the page as JavaScript calls on window callbacks such as
 * onPermissionResult and onGoogleSignIn, sent through evaluate. onCreate builds webViewHost, and
 * the media picker callback and the bridge calls use it after that. A permission action first
 * records its name in pendingPermission and then requests. onRequestPermissionsResult then either
 * runs the action again after a grant or reports false to the page.
 */
package io.briravel.app

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import app.browser.WebViewDialogFragment
import app.browser.WebViewHost
import app.permission.PermissionRequester.requestCamera
import app.permission.PermissionRequester.requestRecordAudio
import app.permission.PermissionRequester.requestStorage
import app.ui.connectivity.ConnectivityActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import config.UrlConfig
import io.appmetrica.analytics.AppMetrica
import org.json.JSONObject
import java.io.File

/** The launcher activity: the web app in a WebView, with the lock and the VPN notice of its bases. */
class MainActivity : ConnectivityActivity() {

    /**
     * Public, because the media picker reads and clears its filePathCallback and tests set that
     * callback directly.
     */
    lateinit var webViewHost: WebViewHost
    private lateinit var webView: WebView

    // The permission action whose request is pending, answered in onRequestPermissionsResult.
    private var pendingPermission: String? = null

    /**
     * Registered while the field is initialised, because the Activity Result API requires
     * registration before the activity is started. If the picker is dismissed, uri is null and the
     * page's callback receives null.
     */
    private val mediaPicker =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            webViewHost.filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
            // Cleared so that the page's file request is answered once; a later pick finds no
            // callback to call.
            webViewHost.filePathCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.web_view)
        // The host takes the splash, retry and failure views. onVpnConnected shows a snackbar, and
        // webViewEvents passes the VPN state to the page through evaluate.
        webViewHost = WebViewHost(
            lifecycleOwner = this,
            webView = webView,
            splash = findViewById(R.id.splash),
            retryButton = findViewById(R.id.retry_button),
            connectionFailedTextView = findViewById(R.id.connection_failed),
            animation = findViewById(R.id.splash_animation),
            onVpnConnected = ::showSnackbar,
            webViewEvents = { evaluate("window?.onVpnConnectivityChanged($isVpnConnect)") },
        )
        webViewHost.startLoading()
    }

    /**
     * The null callback discards the script's return value. Tests expect the "javascript: " prefix
     * on every script.
     */
    private fun evaluate(script: String) = webView.evaluateJavascript("javascript: $script", null)

    /** Ends the web session: cookies removed, the fingerprint lock off, the start page loaded again. */
    override fun onLogout() {
        // The null callback means the cookie removal is not waited for before the start page
        // reloads.
        CookieManager.getInstance().removeAllCookies(null)
        getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putBoolean(Constants.IS_FINGERPRINT_ENABLE, false).apply()
        webViewHost.startLoading()
    }

    /** The store this build is published on. */
    fun getStoreName(): String = System.getProperty("briravel.store", "cafebazaar")

    /**
     * Returns null when the clipboard is empty or when its first item has no text.
     */
    fun readClipboardText(): String? =
        getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    fun copyToClipboard(text: String, label: String) {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(label, text))
    }

    fun shareEmail(email: String, subject: String, body: String) {
        start(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body))
    }

    fun dialPhone(number: String) {
        start(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    fun shareText(appName: String, message: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message)
        // If appName is an installed package, the text goes straight to that app; otherwise the
        // user picks a target from a chooser.
        start(if (isPackageInstalled(appName)) send.setPackage(appName) else Intent.createChooser(send, null))
    }

    fun openSocialApp(appName: String, link: String) {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // If the app is not installed, the link opens in whatever app handles it, such as a
        // browser.
        start(if (isPackageInstalled(appName)) view.setPackage(appName) else view)
    }

    fun openExternalUrl(url: String) {
        start(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    // Nothing installed to handle the intent is no crash.
    private fun start(intent: Intent) {
        // runCatching also swallows ActivityNotFoundException and any other failure, so callers
        // get no signal that nothing opened.
        runCatching { startActivity(intent) }
    }

    fun isPackageInstalled(packageName: String): Boolean =
        try {
            // Flags of 0 are enough, because only whether the package exists matters.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    fun openWebSheetOrBrowser(url: String, title: String) {
        WebViewDialogFragment.newInstance(url, title).show(supportFragmentManager, "web_sheet")
    }

    fun openTreasureMap() {
        openWebSheetOrBrowser(UrlConfig.treasureMapUrl(), getString(R.string.treasure_map))
    }

    fun reportYandexEvent(key: String) {
        AppMetrica.reportEvent(key)
    }

    fun launchMediaPicker() {
        mediaPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    }

    /** Downloads into the public Downloads folder; the page's access token goes as the bearer header. */
    fun downloadFile(url: String, access: String) {
        val request = DownloadManager.Request(Uri.parse(url))
            .addRequestHeader("Authorization", "Bearer $access")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, null))
        getSystemService(DownloadManager::class.java).enqueue(request)
    }

    /** Shares a base64 image (a data: prefix allowed) with other apps, with [imageUrl] as its text. */
    fun handleConvertedImage(imageData: String, imageUrl: String, context: Context) {
        // The file name is fixed, so each share overwrites the image from the previous one.
        val file = File(context.cacheDir, "shared/image.png")
        file.parentFile?.mkdirs()
        // substringAfter returns the whole string when "base64," is missing, so both bare base64
        // and a data: URL decode.
        file.writeBytes(Base64.decode(imageData.substringAfter("base64,"), Base64.DEFAULT))
        // The authority has to match the FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(context, "$packageName.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, imageUrl)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(Intent.createChooser(send, null))
    }

    fun signInWithGoogle() {
        // Only reads the token cached for the last signed-in account and starts no sign-in. The
        // token is null when there is no account or it carries no ID token.
        val token = GoogleSignIn.getLastSignedInAccount(this)?.idToken
        // JSONObject.quote turns the token into an escaped string literal; a missing token is sent
        // as the literal null.
        evaluate("window?.onGoogleSignIn?.(${token?.let { JSONObject.quote(it) } ?: "null"})")
    }

    /** Runs the page's permission request; the page hears the outcome through onPermissionResult. */
    fun handleNativeAction(name: String) {
        // Recorded before requesting, so the shared result handler knows which action to continue
        // or report.
        pendingPermission = name
        val granted = { onPermissionResult(name, true) }
        // Any other name requests nothing, and the page hears nothing back.
        when (name) {
            "write_file" -> requestStorage(granted)
            "camera" -> requestCamera(granted)
            "record_video" -> requestCamera { requestRecordAudio(granted) }
        }
    }

    private fun onPermissionResult(name: String, granted: Boolean) {
        evaluate("window?.onPermissionResult?.('$name', $granted)")
    }

    // The camera (201), storage (202) and record-audio (206) requests share this one result handler.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If no action is pending, the result is ignored.
        val name = pendingPermission ?: return
        if (requestCode in setOf(201, 202, 206)) {
            // A grant moves on to the action's next permission, or tells the page once all are granted.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) handleNativeAction(name)
            else onPermissionResult(name, false)
        }
    }

    /**
     * Static and kept only in memory: it is null until the messaging service reports a token in
     * this process.
     */
    companion object {
        /** The push token that the messaging service last handed to the app. */
        var firebaseToken: String? = null
    }
}
