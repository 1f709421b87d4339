/*
 * Receives JSON messages posted from the page's JavaScript and turns each into a native action on
 * the hosting activity, replying to the page where needed. onMessage parses the text, switches on
 * its "type" field and reads any further fields either at the top level or under "payload",
 * depending on the type. Replies go back as evaluateJavascript calls to window functions, posted
 * to the main dispatcher because JavaScript interface methods are invoked on a WebView background
 * thread. Failures are reported to Sentry instead of being thrown back into the page, and unknown
 * types do nothing.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.pm.PackageInfoCompat

import io.briravel.app.MainActivity
import io.sentry.Sentry

import ir.dorravo.analytics.MetrixAnalytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Holds the activity whose helpers carry out each action and the WebView that receives replies;
 * mContext is only passed on when sharing an image, and onWebviewLoaded is run when the page
 * reports it has loaded.
 */
class WebViewBridge(
    private val activity: MainActivity,
    private val webView: WebView,
    var mContext: Context,
    private val onWebviewLoaded: () -> Unit
) {

    /**
     * Entry point exposed to the page, so it runs off the main thread and may be called at any
     * time and repeatedly; a malformed message or missing required field throws inside the outer
     * try and is only reported.
     */
    @JavascriptInterface
    @SuppressLint("HardwareIds", "NewApi")
    fun onMessage(msg: String) {
        // This try covers only the synchronous part; exceptions inside the launched coroutines
        // below escape it, which is why each coroutine carries its own try.
        try {
            val json = JSONObject(msg)
            // getString throws when "type" is absent, so a message without a type is reported and
            // ignored rather than reaching the else branch.
            when (json.getString("type")) {
                "get_version" -> try {
                    // The flags-object overload exists only from API 33, so older releases fall
                    // back to the int overload.
                    val packageInfo =
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                            activity.packageManager.getPackageInfo(
                                activity.packageName,
                                PackageManager.PackageInfoFlags.of(0)
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            activity.packageManager.getPackageInfo(activity.packageName, 0)
                        }

                    // getLongVersionCode combines the major version into the upper 32 bits, so
                    // with no major version set a versionCode of 57 yields "57".
                    val version = PackageInfoCompat.getLongVersionCode(packageInfo).toString()

                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // The version and store name are spliced into single-quoted JavaScript
                            // literals, so setAppVersion receives both as strings.
                            webView.evaluateJavascript(
                                "javascript: window?.setAppVersion('$version' , '${activity.getStoreName()}')",
                                null
                            )
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                        }
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    Sentry.captureException(e)
                }

                "read_from_clipboard" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            activity.readClipboardText().let {
                                // JSONObject.quote turns the text into a quoted, escaped literal,
                                // so an empty or null clipboard still calls onClipboardRead with
                                // "" rather than a bare value.
                                webView.evaluateJavascript("javascript: window?.onClipboardRead?.(${JSONObject.quote(it ?: "")})", null)
                            }
                        } catch (e: Exception) {
                            // undefined tells the page the read failed, as distinct from an empty
                            // clipboard.
                            webView.evaluateJavascript("javascript: window?.onClipboardRead?.(undefined)", null)
                            Sentry.captureException(e)
                        }
                    }
                }

                "send_email" -> {
                    // All three payload fields are required; a missing one throws before
                    // shareEmail is called.
                    val payloadObj = json.getJSONObject("payload")
                    val email = payloadObj.getString("email")
                    val subject = payloadObj.getString("subject")
                    val body = payloadObj.getString("body")
                    activity.shareEmail(email, subject, body)
                }

                "call_num" -> {
                    val payloadObj = json.getJSONObject("payload")
                    val number = payloadObj.getString("number")
                    activity.dialPhone(number)
                }

                "send_to_app" -> {
                    val payloadObj = json.getJSONObject("payload")
                    val appName = payloadObj.getString("appname")
                    val message = payloadObj.getString("msg")
                    activity.shareText(appName, message)
                }

                "open_app" -> {
                    val jsonObject = json.getJSONObject("payload")
                    activity.openSocialApp(jsonObject.getString("appname"), jsonObject.getString(
                        "link"
                    ))
                }

                "open_url" -> {
                    // Unlike most types, the URL is read from the top level, not from "payload".
                    val url = json.getString("url")
                    activity.openExternalUrl(url)
                }

                "open_web_sheet" -> {
                    // opt returns null when the key is absent, which falls to the else case and
                    // yields empty strings.
                    val payload = json.opt("payload")
                    val (url, title) = when (payload) {
                        is String -> payload to payload
                        is JSONObject -> {
                            val url = payload.optString("url", "")
                            // The title defaults to the URL, so {"url":"a"} opens with title "a";
                            // a plain string payload likewise serves as both.
                            val title = payload.optString("title", url)
                            url to title
                        }
                        else -> "" to ""
                    }

                    // Catches empty and whitespace-only URLs from any payload shape before
                    // anything is opened.
                    if (url.isBlank()) {
                        Toast.makeText(activity, "URL نامعتبر برای open_web_sheet", Toast.LENGTH_SHORT).show()
                        // Returns from onMessage itself, ending handling of this message after the
                        // toast.
                        return
                    }

                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            activity.openWebSheetOrBrowser(url, title)
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                            // If the sheet cannot be shown, the same URL is handed to the external
                            // browser path instead.
                            activity.openExternalUrl(url)
                        }
                    }
                }

                "copy_to_clipboard" -> {
                    try {
                        val payload = json.optJSONObject("payload")

                        // Text comes from payload.text when the payload is an object that has it;
                        // otherwise the whole "payload" value is read as a string, and with no
                        // payload at all an empty string is copied.
                        val textToCopy: String = (payload?.takeIf { it.has("text") }?.getString("text")
                            ?: if (json.has("payload")) json.getString("payload") else "")

                        // The label defaults to "text" both when the payload has no label and when
                        // the payload is not an object.
                        val label: String = payload?.optString("label", "text") ?: "text"

                        activity.copyToClipboard(textToCopy, label)
                        CoroutineScope(Dispatchers.Main).launch {
                            // Success is reported only after copyToClipboard returned without
                            // throwing.
                            webView.evaluateJavascript("javascript: window?.onClipboardWrite?.(true)", null)
                        }
                    } catch (e: Exception) {
                        // This inner try keeps a failure while reporting the error from leaving
                        // the handler.
                        try {
                            CoroutineScope(Dispatchers.Main).launch {
                                webView.evaluateJavascript("javascript: window?.onClipboardWrite?.(false)", null)
                            }
                            Sentry.captureException(e)
                        } catch (ex: Exception) {
                            Sentry.captureException(ex)
                        }
                    }
                }

                "show_toast" -> {
                    // The payload must be the message text itself, not an object.
                    val message = json.getString("payload")
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }

                "retrieve_google_advertising_id" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // The value sent under this name is the device's ANDROID_ID from
                            // secure settings.
                            val adId = Settings.Secure.getString(
                                activity.contentResolver,
                                Settings.Secure.ANDROID_ID
                            )
                            webView.evaluateJavascript(
                                "javascript: window?.retrieveGoogleAdvertisingID('$adId')",
                                null
                            )
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                        }
                    }
                }

                "retrieve_firebase_token" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // Reads whatever token MainActivity currently holds; if none has been
                            // set yet, the page receives the string form of null.
                            val token = MainActivity.firebaseToken
                            webView.evaluateJavascript("javascript: window?.retrieveFirebaseToken('$token')", null)
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                        }
                    }
                }

                "PICK_MEDIA" -> {
                    // The picked media is not returned through this bridge.
                    activity.launchMediaPicker()
                }

                "download_url" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // Both fields are read inside the coroutine, so a missing one is
                            // caught and reported by the try below.
                            val dlUrl = json.getString("url")
                            val access = json.getString("access")
                            activity.downloadFile(dlUrl, access)
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                        }
                    }
                }

                "open_map" -> {
                    activity.openTreasureMap()
                }

                "update_app" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // Both URLs are read before the store check, so a missing field aborts
                            // the update even when that URL would not be used.
                            val internalDownloadUrl = json.getString("internal_url")
                            val playStoreUrl = json.getString("play_store_url")
                            // Normalizes the store name so " Google Play " still matches "google
                            // play".
                            val appStore = activity.getStoreName().lowercase().trim()

                            // Each store case prefers an installed store app that can show the
                            // update, then falls back to a URL: the internal download link for
                            // every store except "google play", which uses the play store link.
                            when (appStore) {
                                "myket" -> {
                                    val isMyketInstall = activity.isPackageInstalled("ir.mservices.market")

                                    if (isMyketInstall) {
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("myket://check-update?id=io.briravel.app"))
                                        activity.startActivity(intent)
                                    } else if (activity.isPackageInstalled("com.farsitel.bazaar")) {
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("bazaar://details/modal?id=io.briravel.app"))
                                        // Pinning the package makes the intent open in that store
                                        // app rather than any handler of the scheme.
                                        intent.setPackage("com.farsitel.bazaar")
                                        activity.startActivity(intent)
                                    } else {
                                        activity.openExternalUrl(internalDownloadUrl)
                                    }
                                }
                                "google play" -> {
                                    val isBazaarInstall = activity.isPackageInstalled("com.farsitel.bazaar")
                                    if(isBazaarInstall) {
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("bazaar://details/modal?id=io.briravel.app"))
                                        intent.setPackage("com.farsitel.bazaar")
                                        activity.startActivity(intent)
                                    } else {
                                        activity.openExternalUrl(playStoreUrl)
                                    }
                                }
                                "cafebazaar" -> {
                                    val isBazaarInstall = activity.isPackageInstalled("com.farsitel.bazaar")
                                    if (isBazaarInstall) {
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("bazaar://details/modal?id=io.briravel.app"))
                                        intent.setPackage("com.farsitel.bazaar")
                                        activity.startActivity(intent)
                                    } else {
                                        activity.openExternalUrl(internalDownloadUrl)
                                    }
                                }
                                else -> {
                                    activity.openExternalUrl(internalDownloadUrl)
                                }
                            }
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                        }
                    }
                }

                "webview_loaded" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // The callback runs on the main thread, so it may touch views
                            // directly.
                            onWebviewLoaded()
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                        }
                    }
                }

                "action_pop" -> {
                    // Ends the hosting activity, taking the WebView down with it.
                    activity.finish()
                }

                "send_metrix_event" -> {
                    val key = json.getString("key")

                    // Without "attributes" the event is sent with an empty map; each attribute
                    // value is read as a string.
                    val attributes: Map<String, String> = if (json.has("attributes")) {
                        val attrObject = json.getJSONObject("attributes")
                        attrObject.keys().asSequence().associateWith { k -> attrObject.getString(k) }
                    } else {
                        emptyMap()
                    }

                    // A missing key or an unreadable attribute throws before this call, so no
                    // partial event is sent.
                    MetrixAnalytics.newEvent(key, attributes)
                }

                "send_yandex_event" -> {
                    activity.reportYandexEvent(json.getString("key"))
                }

                "SIGN_IN_GOOGLE" -> {
                    activity.signInWithGoogle()
                }

                "share_base64_image" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            val imageData = json.getString("imageData")
                            val imageUrl = json.getString("imageUrl")
                            // mContext is passed here alongside both image fields.
                            activity.handleConvertedImage(imageData, imageUrl, mContext)
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                        }
                    }
                }

                "cafebazaar_intent" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // Here the fallback URL is read only when the store app is missing, so
                            // "url" is needed only in that case.
                            val isBazaarInstall = activity.isPackageInstalled("com.farsitel.bazaar")

                            if (isBazaarInstall) {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("bazaar://details/modal?id=io.briravel.app"))
                                intent.setPackage("com.farsitel.bazaar")
                                activity.startActivity(intent)
                            } else {
                                val internalDownloadUrl = json.getString("url")
                                activity.openExternalUrl(internalDownloadUrl)
                            }
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                        }
                    }
                }

                "myket_intent" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // As with the other store intent, "url" is only required when this
                            // store app is not installed.
                            val isMyketInstall = activity.isPackageInstalled("ir.mservices.market")

                            if (isMyketInstall) {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("myket://check-update?id=io.briravel.app"))
                                activity.startActivity(intent)
                            } else {
                                val internalDownloadUrl = json.getString("url")
                                activity.openExternalUrl(internalDownloadUrl)
                            }
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                        }
                    }
                }

                "remove_all_cookies" -> {
                    try {
                        // Passing null skips the completion callback, so the page gets no
                        // confirmation.
                        CookieManager.getInstance().removeAllCookies(null)
                    } catch (e: Exception) {
                        Sentry.captureException(e)
                    }
                }

                "flush_cookies" -> {
                    try {
                        // Writes the cookies held in memory to persistent storage.
                        CookieManager.getInstance().flush()
                    } catch (e: Exception) {
                        Sentry.captureException(e)
                    }
                }

                "update_vpn_connection_state" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // activity.isVpnConnect is inserted as a bare literal, so the page
                            // receives its value unquoted.
                            webView.evaluateJavascript("javascript: window?.onVpnConnectivityChanged(${activity.isVpnConnect})", null)
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                        }
                    }
                }

                "permission" -> {
                    // Only these three payload values are forwarded; any other value is silently
                    // ignored.
                    json.getString("payload").let {
                        when (it) {
                            "write_file" -> activity.handleNativeAction("write_file")
                            "camera" -> activity.handleNativeAction("camera")
                            "record_video" -> activity.handleNativeAction("record_video")
                        }
                    }
                }

                else -> {

                }
            }
        } catch (e: Exception) {
            // Catches JSON errors and failures from the synchronous branches, so a bad message
            // never reaches the page as an exception.
            Sentry.captureException(e)
        }
    }

}
