/*
 * Robolectric tests of UrlDispatcher.handleUrl, which returns true when it hands the URL to
 * another activity and false when the URL stays. Each test routes a URL and reads the next
 * activity that the shadow application recorded as started. handledBy registers an app with the
 * shadow package manager, so the same URL can be routed before and after some app can handle it.
 */
package app.browser

import android.app.Application
import android.content.Intent
import android.content.pm.*
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UrlDispatcherTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun route(url: String) = UrlDispatcher.handleUrl(app, Uri.parse(url))

    /**
     * Each call takes the next recorded start, so every call sees only the next activity, or null
     * when nothing was started.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * A ResolveInfo whose activity lives in pkg makes the package manager report pkg as a handler
     * of that intent.
     */
    private fun handledBy(intent: Intent, pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })

    @Test
    fun messagingMapAndCustomSchemesLeaveAsViewIntents() {
        // Both a mailto link and a custom scheme leave as ACTION_VIEW intents with the URL
        // unchanged.
        for (url in listOf("mailto:a@b.example", "tg://resolve?domain=b")) {
            assertTrue(route(url))
            started()!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(url, it.dataString) }
        }
    }

    @Test
    fun localSchemesStay() {
        // A file URL stays in the app, and nothing is started.
        assertFalse(route("file:///sdcard/a.html"))
        assertNull(started())
    }

    @Test
    fun intentLinksGoToTheirAppElseTheFallbackElseTheStore() {
        val url = "intent://scan/#Intent;scheme=zxing;package=com.scan.app;launchFlags=0x10000043;" +
            "S.browser_fallback_url=https%3A%2F%2Fscan.example%2F;end"
        // With no app able to handle the link, the decoded fallback URL is opened.
        assertTrue(route(url))
        assertEquals("https://scan.example/", started()!!.dataString)
        // When the link has no fallback, it goes to the store's details page for the link's
        // package.
        assertTrue(route(url.replace("S.browser_fallback_url=https%3A%2F%2Fscan.example%2F;", "")))
        assertEquals("market://details?id=com.scan.app", started()!!.dataString)
        // The registered intent is the link parsed and marked browsable, so the resolver lookup
        // finds com.scan.app.
        handledBy(Intent.parseUri(url, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE), "com.scan.app")
        assertTrue(route(url))
        started()!!.let {
            assertEquals("zxing://scan/", it.dataString)
            assertEquals("com.scan.app", it.`package`)
            // Whatever launchFlags the link carries, no URI grant flag may reach the started
            // intent.
            assertEquals(0, it.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        }
    }

    @Test
    fun webLinksLeaveOnlyForExternalHostsAndNonBrowserApps() {
        // A link to a host outside the web app leaves even when no app is registered for it.
        assertTrue(route("https://youtu.be/abc"))
        assertEquals("https://youtu.be/abc", started()!!.dataString)
        val shop = Uri.parse("https://shop.example/item/1")
        val view = Intent(Intent.ACTION_VIEW, shop).addCategory(Intent.CATEGORY_BROWSABLE)
        handledBy(view, "com.android.chrome")
        // When only a browser can open the link, it stays in the app.
        assertFalse(route(shop.toString()))
        assertNull(started())
        handledBy(view, "com.shop.app")
        // Once an app other than a browser also resolves the link, it leaves with the same URI.
        assertTrue(route(shop.toString()))
        assertEquals(shop, started()!!.data)
    }
}
