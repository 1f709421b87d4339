package app.browser

import android.content.Context
import android.content.Intent
import android.net.Uri

object UrlDispatcher {

    fun handleUrl(context: Context, uri: Uri): Boolean {
        return resolveUrl(context, uri)
    }

    private fun resolveUrl(context: Context, uri: Uri): Boolean {
        // A URI without a scheme, such as a relative path, is left to the WebView.
        val scheme = uri.scheme?.lowercase() ?: return false
        val url = uri.toString()

        when (scheme) {
            "mailto", "tel", "sms", "smsto", "mms", "mmsto", "geo" -> {
                 val intent = Intent(Intent.ACTION_VIEW, uri)
                 intent.addCategory(Intent.CATEGORY_BROWSABLE)
                 return launchBrowsable(context, intent)
            }
            "file", "about", "javascript" -> return false
        }

        if (url.startsWith("intent://", ignoreCase = true)) {
            return try {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                // With component and selector cleared, only the action, data, categories and
                // package pick the target.
                intent.component = null
                intent.selector = null
                // Clears the four URI-grant flags from whatever flags the URI set.
                intent.flags = intent.flags and (
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                    ).inv()

                // Launches directly only when an activity resolves and a package is named;
                // otherwise the fallback URL is tried, then the store.
                if (context.packageManager.resolveActivity(intent, 0) != null && intent.`package` != null) {
                    return launchBrowsable(context, intent)
                }

                val pkg = intent.`package`
                val fallback = intent.getStringExtra("browser_fallback_url")
                
                if (!fallback.isNullOrBlank()) {
                    val fallbackUri = Uri.parse(fallback)
                    val fallbackScheme = fallbackUri.scheme?.lowercase()
                    // A fallback with any scheme other than http(s) is skipped.
                    if (fallbackScheme == "http" || fallbackScheme == "https") {
                        return launchBrowsable(context, Intent(Intent.ACTION_VIEW, fallbackUri))
                    }
                }

                if (!pkg.isNullOrBlank()) {
                     // The market: scheme is tried first; if nothing handles it, the https store
                     // page for the same package id is opened.
                     val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
                     if (launchBrowsable(context, market)) return true
                     val play = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
                     return launchBrowsable(context, play)
                }
                false
            } catch (e: Exception) {
                false
            }
        }

        if (scheme == "http" || scheme == "https") {
            val host = uri.host?.lowercase().orEmpty()
            // Hosts must match exactly, so m.youtube.com is not covered and goes through the
            // handler query below.
            val alwaysExternal = listOf(
                 "youtube.com", "www.youtube.com", "youtu.be",
                 "instagram.com", "www.instagram.com",
                 "twitter.com", "www.twitter.com", "x.com", "www.x.com",
                 "t.me", "telegram.me", "web.telegram.org",
                 "app.blubank.com", "wa.me", "api.whatsapp.com",
                 "maps.google.com", "maps.app.goo.gl",
                 "play.google.com", "apps.apple.com"
            )
            if (host in alwaysExternal) {
                val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
                return launchBrowsable(context, intent)
            }

            val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
            val candidates = context.packageManager.queryIntentActivities(intent, 0)
            if (candidates.isNotEmpty()) {
                 // Launches as soon as one handler is not a browser package. The intent is not
                 // pinned to that handler, so the system chooses among all handlers. If every
                 // handler is a browser, the result is false.
                 for (info in candidates) {
                     val pkg = info.activityInfo.packageName
                     if (!isBrowserPackage(pkg)) {
                        return launchBrowsable(context, intent)
                     }
                 }
            }
        } else {
            // Any other custom scheme is handed to whichever app handles it
            val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
            return launchBrowsable(context, intent)
        }
        return false
    }

    /**
     * Substring test on the lowercased name: com.example.webviewer contains webview, so it counts
     * as a browser.
     */
    private fun isBrowserPackage(pkg: String): Boolean {
        val p = pkg.lowercase()
        return p.contains("chrome") || p.contains("browser") || p.contains("webview") ||
               p.contains("firefox") || p.contains("opera") || p.contains("edge") ||
               p.contains("samsung") || p.contains("vivaldi") || p.contains("duckduckgo") ||
               p.contains("brave")
    }
    
    private fun launchBrowsable(context: Context, intent: Intent): Boolean {
        // An exception from startActivity, such as no matching activity, yields false instead of
        // propagating.
        return runCatching {
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }
}
