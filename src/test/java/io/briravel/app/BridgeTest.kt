/*
 * Drives MainActivity's JavaScript bridge end to end. Each test passes a JSON message to the
 * page's onMessage entry point through send, then checks what the activity did: the last script
 * evaluated back into the WebView, the next started intent, the clipboard, a shown sheet or toast,
 * or a log line. startMain builds the activity when each test instance is created, so all messages
 * within one test share that activity and their order matters. The store system property is
 * cleared after every test so that the next test starts with the default store.
 */
package io.briravel.app

import android.content.*
import android.content.pm.PackageInfo
import android.provider.Settings
import android.webkit.CookieManager
import app.browser.WebViewDialogFragment
import config.UrlConfig
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    // JUnit creates a new test instance for each test, so every test gets its own freshly started
    // activity.
    private val activity = startMain()
    private val clipboard = activity.getSystemService(ClipboardManager::class.java)

    // Each call pops one intent from the shadow's queue, so a null result means nothing was
    // started since the previous pop.
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    // Registers a bare package with the shadow package manager so that the activity's
    // installed-app checks find it.
    private fun install(pkg: String) = shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    // Looks the sheet up by the fragment tag the activity uses and returns null when no sheet is
    // showing.
    private fun sheet() = activity.supportFragmentManager.findFragmentByTag("web_sheet") as WebViewDialogFragment?

    @After
    fun clearStore() {
        // Without this, a store value set by one test would still be in effect for later tests in
        // the same JVM.
        System.clearProperty("briravel.store")
    }

    @Test
    fun getVersionPassesTheVersionCodeAndStore() {
        activity.send("""{"type":"get_version"}""")
        // The version code and the store name go into the script as quoted arguments; the store
        // here is the one used when no property is set.
        assertEquals("javascript: window?.setAppVersion('1' , 'cafebazaar')", activity.lastScript)
    }

    @Test
    fun clipboardIsReadAndWritten() {
        // The apostrophe and the double quotes in this text test how the text is escaped when it
        // is placed in the script.
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "it's \"copied\""))
        activity.send("""{"type":"read_from_clipboard"}""")
        // The double quotes come back backslash-escaped inside a double-quoted JavaScript string,
        // while the apostrophe is left unchanged.
        assertEquals("""javascript: window?.onClipboardRead?.("it's \"copied\"")""", activity.lastScript)
        // The payload can be a bare string, as here, or an object with text and label fields, as
        // the send below shows.
        activity.send("""{"type":"copy_to_clipboard","payload":"plain"}""")
        assertEquals("plain", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("javascript: window?.onClipboardWrite?.(true)", activity.lastScript)
        activity.send("""{"type":"copy_to_clipboard","payload":{"text":"code 42","label":"code"}}""")
        assertEquals("code 42", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("code", clipboard.primaryClip!!.description.label)
    }

    @Test
    fun handOffsStartTheirIntents() {
        activity.send("""{"type":"send_email","payload":{"email":"a@b.example","subject":"S","body":"B"}}""")
        started()!!.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto:a@b.example", it.dataString)
            assertEquals("S", it.getStringExtra(Intent.EXTRA_SUBJECT))
            assertEquals("B", it.getStringExtra(Intent.EXTRA_TEXT))
        }
        activity.send("""{"type":"call_num","payload":{"number":"+98123"}}""")
        assertEquals("tel:+98123", started()!!.dataString)
        // The same message is sent twice: before the package is installed it falls back to a
        // chooser, and afterwards the intent targets that package directly.
        val shareHi = """{"type":"send_to_app","payload":{"appname":"org.chat","msg":"hi"}}"""
        activity.send(shareHi)
        assertEquals(Intent.ACTION_CHOOSER, started()!!.action)
        install("org.chat")
        activity.send(shareHi)
        started()!!.let { assertEquals("org.chat", it.`package`); assertEquals("hi", it.getStringExtra(Intent.EXTRA_TEXT)) }
        // open_app sets the package only for the installed app; for org.none the intent has no
        // package but still carries the link.
        for (app in listOf("org.chat", "org.none")) {
            activity.send("""{"type":"open_app","payload":{"appname":"$app","link":"https://c.example/"}}""")
            started()!!.let { assertEquals(app.takeIf { it == "org.chat" }, it.`package`); assertEquals("https://c.example/", it.dataString) }
        }
        // For this type the url is a top-level field of the message, not part of a payload.
        activity.send("""{"type":"open_url","url":"https://news.example/"}""")
        assertEquals("https://news.example/", started()!!.dataString)
    }

    @Test
    fun openWebSheetShowsTheSheetOrTheInvalidUrlToastAndShowToastToasts() {
        // The payload can be a bare URL string or an object with url and title fields, as the
        // second send shows.
        activity.send("""{"type":"open_web_sheet","payload":"https://d.example/"}""")
        assertEquals("https://d.example/", sheet()!!.requireArguments().getString("arg_url"))
        // dismissNow removes the fragment synchronously, so the next lookup by tag can only find
        // the newly shown sheet.
        sheet()!!.dismissNow()
        activity.send("""{"type":"open_web_sheet","payload":{"url":"https://d.example/a","title":"Docs"}}""")
        assertEquals("Docs", sheet()!!.requireArguments().getString("arg_title"))
        sheet()!!.dismissNow()
        // A blank URL shows no sheet and shows the invalid-URL toast instead.
        activity.send("""{"type":"open_web_sheet","payload":{"url":" "}}""")
        assertNull(sheet())
        assertEquals("URL نامعتبر برای open_web_sheet", ShadowToast.getTextOfLatestToast())
        activity.send("""{"type":"show_toast","payload":"Saved"}""")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openMapShowsTheTreasureMapInTheSheet() {
        activity.send("""{"type":"open_map"}""")
        // open_map carries no payload; the sheet's URL comes from UrlConfig.
        assertEquals(UrlConfig.treasureMapUrl(), sheet()!!.requireArguments().getString("arg_url"))
    }

    @Test
    fun idsAndTokenArePassedOn() {
        // The answer is read from the secure ANDROID_ID setting, so writing that setting here
        // fixes the expected value.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        activity.send("""{"type":"retrieve_google_advertising_id"}""")
        assertEquals("javascript: window?.retrieveGoogleAdvertisingID('a1b2c3')", activity.lastScript)
        // The token reaches the bridge through the messaging service's onNewToken, so a token
        // passed to it is what retrieve_firebase_token later returns.
        Robolectric.buildService(AppMessagingService::class.java).create().get().onNewToken("push-token-7")
        activity.send("""{"type":"retrieve_firebase_token"}""")
        assertEquals("javascript: window?.retrieveFirebaseToken('push-token-7')", activity.lastScript)
    }

    @Test
    fun storeUpdateOpensTheBuildsStoreWhenInstalledElseTheUrl() {
        // The same update message is sent again under each store setup below.
        val update = """{"type":"update_app","internal_url":"https://dl.example/app.apk","play_store_url":"https://play.example/app"}"""
        // With no store property set, the internal download URL is opened.
        activity.send(update)
        assertEquals("https://dl.example/app.apk", started()!!.dataString)
        // With this store value and no store app installed, the play_store_url is opened instead
        // of the internal URL.
        System.setProperty("briravel.store", "Google Play ")
        activity.send(update)
        assertEquals("https://play.example/app", started()!!.dataString)
        // Once this package is installed, the update opens its details deep link bound to that
        // package, even though the store property is unchanged.
        install("com.farsitel.bazaar")
        activity.send(update)
        started()!!.let { assertEquals("bazaar://details/modal?id=io.briravel.app", it.dataString); assertEquals("com.farsitel.bazaar", it.`package`) }
        // Switching the store property and installing the other package routes the update to that
        // package's check-update link.
        System.setProperty("briravel.store", "myket")
        install("ir.mservices.market")
        activity.send(update)
        assertEquals("myket://check-update?id=io.briravel.app", started()!!.dataString)
        // The store-specific messages are routed to the installed store apps rather than to the
        // given url.
        activity.send("""{"type":"cafebazaar_intent","url":"https://dl.example/app.apk"}""")
        assertEquals("com.farsitel.bazaar", started()!!.`package`)
        activity.send("""{"type":"myket_intent","url":"https://dl.example/app.apk"}""")
        assertEquals("myket://check-update?id=io.briravel.app", started()!!.dataString)
    }

    @Test
    fun actionPopFinishesTheActivity() {
        activity.send("""{"type":"action_pop"}""")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun analyticsEventsAreRecorded() {
        activity.send("""{"type":"send_metrix_event","key":"purchase","attributes":{"plan":"gold"}}""")
        activity.send("""{"type":"send_yandex_event","key":"opened"}""")
        // Analytics calls are checked through log lines under each service's tag; the attributes
        // appear in standard map toString form.
        assertEquals("event purchase {plan=gold}", ShadowLog.getLogsForTag("Metrix").last().msg)
        assertEquals("event opened", ShadowLog.getLogsForTag("AppMetrica").last().msg)
    }

    @Test
    fun cookiesAreRemoved() {
        CookieManager.getInstance().setCookie("https://app.briravel.example/", "session=1")
        // flush_cookies is also sent, but only the removal is asserted: the cookie set above must
        // be gone afterwards.
        activity.send("""{"type":"flush_cookies"}""")
        activity.send("""{"type":"remove_all_cookies"}""")
        assertNull(CookieManager.getInstance().getCookie("https://app.briravel.example/"))
    }

    @Test
    fun malformedOrUnknownMessagesDoNothing() {
        val before = activity.lastScript
        var crash: Throwable? = null
        // Any throw that reaches the thread's uncaught-exception handler is recorded here, so the
        // test can assert that none happened.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        // Truncated JSON, an unknown type and store intents without a url must each be ignored: no
        // intent started, no script evaluated and no crash.
        activity.send("""{"type":"send_email"""")
        activity.send("""{"type":"no_such_type"}""")
        activity.send("""{"type":"cafebazaar_intent"}""")
        activity.send("""{"type":"myket_intent"}""")
        assertNull(started())
        assertEquals(before, activity.lastScript)
        assertNull(crash)
    }
}
