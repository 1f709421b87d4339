/*
 * Checks how MainActivity reacts to a VPN on the active network. useVpn sets the shadow
 * connectivity manager's capabilities; it runs before startMain, and later changes reach the
 * activity only through the network callbacks that the test fires by hand. Revealing the page
 * shows a snackbar at the top only when a VPN is present, and onAvailable or onLost update
 * isVpnConnect.
 */
package io.briravel.app

import android.net.*
import android.util.TypedValue
import android.view.Gravity
import android.widget.*
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.snackbar.Snackbar
import config.UrlConfig
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class VpnNoticeTest {
    private val manager = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(ConnectivityManager::class.java)

    private fun useVpn(vpn: Boolean) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Exactly one transport is set, either VPN or Wi-Fi, and these capabilities replace those
        // of the active network.
        shadowOf(capabilities).addTransportType(if (vpn) NetworkCapabilities.TRANSPORT_VPN else NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    private fun revealedSnackbarText(activity: MainActivity): TextView? {
        // The notice is shown together with the page reveal, so commit-visible is fired and the
        // looper idled before the snackbar text is looked up.
        shadowOf(activity.webView).webViewClient.onPageCommitVisible(activity.webView, UrlConfig.startUrl())
        idleMain(100)
        return activity.findViewById(com.google.android.material.R.id.snackbar_text)
    }

    @Test
    fun onAVpnTheRevealShowsTheNoticeAtTheTopBelowTheInset() {
        useVpn(true)
        val activity = startMain()
        activity.send("""{"type":"update_vpn_connection_state"}""")
        assertEquals("javascript: window?.onVpnConnectivityChanged(true)", activity.lastScript)
        val text = revealedSnackbarText(activity)!!
        assertEquals(activity.getString(R.string.vpn_snackbar_message), text.text.toString())
        // The text view sits two levels inside the SnackbarLayout, whose frame layout params hold
        // the placement.
        val params = (text.parent.parent as Snackbar.SnackbarLayout).layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, params.gravity)
        val inset = TypedValue().also { activity.theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, it, true) }
        val density = activity.resources.displayMetrics.density
        // The expected top margin is the theme's action bar height in pixels plus 22 dp; for
        // example, at density 2 with a 56 dp bar that is 112 + 44 = 156 px.
        assertEquals(TypedValue.complexToDimensionPixelSize(inset.data, activity.resources.displayMetrics) + (22 * density).toInt(), params.topMargin)
    }

    @Test
    fun withoutAVpnNoNoticeShowsAndNetworkChangesUpdateTheVpnState() {
        useVpn(false)
        val activity = startMain()
        assertNull(revealedSnackbarText(activity))
        useVpn(true)
        // Every registered callback is fired by hand, and idling lets the update posted by the
        // activity run.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        idleMain()
        assertTrue(activity.isVpnConnect)
        useVpn(false)
        shadowOf(manager).networkCallbacks.forEach { it.onLost(manager.activeNetwork!!) }
        idleMain()
        assertFalse(activity.isVpnConnect)
    }
}
