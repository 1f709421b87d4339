/*
 * Exercises the bottom-sheet browser that openWebSheetOrBrowser shows under the web_sheet tag: its
 * header, how it loads and behaves as a sheet, its more menu, and how it routes links that are not
 * web pages. open returns the fragment, or null when no sheet stays shown. menu presses the more
 * button, finds the popup list in the most recently added window and clicks the item with the
 * given title. The tests idle the main looper after each UI action so that fragment transactions
 * and posted work finish before the assertions.
 */
package io.briravel.app

import android.content.*
import android.os.*
import android.view.*
import android.webkit.*
import android.widget.*
import app.browser.WebViewDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebSheetTest {
    private val activity = startMain()

    /**
     * Returns null when the URL was handed to another app instead of being shown in a sheet.
     */
    private fun open(url: String, title: String): WebViewDialogFragment? {
        activity.openWebSheetOrBrowser(url, title)
        idleMain()
        return activity.supportFragmentManager.findFragmentByTag("web_sheet") as WebViewDialogFragment?
    }

    private val WebViewDialogFragment.web get() = requireView().findViewById<WebView>(R.id.web)

    private fun WebViewDialogFragment.menu(title: String) {
        requireView().findViewById<View>(R.id.more).performClick()
        idleMain()
        // The popup menu opens in its own window, so the newest window's view tree is searched
        // depth first for its ListView.
        val list = WindowManagerGlobal.getInstance().windowViews.last().find { it is ListView } as ListView
        // Items are picked by title; first throws if no item has that title.
        list.performItemClick(null, (0 until list.count).first { (list.getItemAtPosition(it) as MenuItem).title == title }, 0)
        idleMain()
    }

    @Test
    fun theSheetShowsTheTitleLoadsTheUrlAndOpensFullHeightExpanded() {
        val sheet = open("https://d.example/a", "Docs")!!
        assertEquals("Docs", sheet.requireView().findViewById<TextView>(R.id.title).text)
        assertEquals("https://d.example/a", shadowOf(sheet.web).lastLoadedUrl)
        // The sheet container is the material design_bottom_sheet view inside the dialog.
        val container = sheet.requireDialog().findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from(container)
        // With full height, fitToContents off and hideable off, the sheet opens expanded over the
        // whole screen and can be collapsed but not swiped away.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.layoutParams.height)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.state)
        assertFalse(behavior.isHideable)
        assertFalse(behavior.isFitToContents)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, sheet.web.settings.mixedContentMode)
        sheet.requireView().findViewById<View>(R.id.collapse).performClick()
        // 1000 ms lets the collapse animation settle before the state is read.
        idleMain(1000)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.state)
        sheet.requireView().findViewById<View>(R.id.close).performClick()
        idleMain()
        assertNull(activity.supportFragmentManager.findFragmentByTag("web_sheet"))
    }

    @Test
    fun pageTitleAndProgressUpdateTheHeader() {
        val sheet = open("https://d.example/a", "Docs")!!
        val chrome = shadowOf(sheet.web).webChromeClient
        // The header follows the page title and replaces the title passed to open.
        chrome.onReceivedTitle(sheet.web, "Chapter 2")
        assertEquals("Chapter 2", sheet.requireView().findViewById<TextView>(R.id.title).text)
        val bar = sheet.requireView().findViewById<ProgressBar>(R.id.progress)
        // Progress below 100 shows the bar, and 100 hides it with GONE.
        chrome.onProgressChanged(sheet.web, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        chrome.onProgressChanged(sheet.web, 100)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun aLinkForAnotherAppClosesTheSheetInsteadOfLoading() {
        // A tel link is started as an intent and the sheet is closed, so no fragment remains under
        // the tag.
        open("tel:+98123", "Call")
        assertNull(activity.supportFragmentManager.findFragmentByTag("web_sheet"))
        assertEquals("tel:+98123", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun theMoreMenuReloadsOpensCopiesSharesAndMoves() {
        val sheet = open("https://d.example/a", "Docs")!!
        sheet.menu("Reload")
        assertEquals(1, shadowOf(sheet.web).reloadInvocations)
        sheet.menu("Open in browser")
        shadowOf(activity).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://d.example/a", it.dataString) }
        sheet.menu("Copy link")
        assertEquals("https://d.example/a", activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast())
        sheet.menu("Share")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // Back only navigates once setCanGoBack(true) is set, and Forward stays at zero because
        // nothing allows forward navigation.
        sheet.menu("Back")
        assertEquals(0, shadowOf(sheet.web).goBackInvocations)
        shadowOf(sheet.web).setCanGoBack(true)
        sheet.menu("Back")
        assertEquals(1, shadowOf(sheet.web).goBackInvocations)
        sheet.menu("Forward")
        assertEquals(0, shadowOf(sheet.web).goForwardInvocations)
    }

    @Test
    fun aPopupWindowGetsAWebViewWhoseLinksAreRouted() {
        val sheet = open("https://d.example/a", "Docs")!!
        // onCreateWindow hands the new WebView back through the WebViewTransport stored in the
        // message's obj.
        val transport = sheet.web.WebViewTransport()
        val message = Message.obtain(Handler(activity.mainLooper)).apply { obj = transport }
        assertTrue(shadowOf(sheet.web).webChromeClient.onCreateWindow(sheet.web, false, true, message))
        val popup = transport.webView
        // In the popup, an app link is started and reported as handled, about:blank loads in the
        // popup itself, and a web link is loaded into the sheet's main WebView instead.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "tel:+98123"))
        assertEquals("tel:+98123", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "about:blank"))
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "https://d.example/b")
        assertEquals("https://d.example/b", shadowOf(sheet.web).lastLoadedUrl)
    }
}
