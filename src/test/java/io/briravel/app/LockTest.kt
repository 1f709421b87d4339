/*
 * Checks the biometric lock overlay that MainActivity adds over its content when the fingerprint
 * preference is on. The preference is written before the activity is set up, because the lock is
 * decided at start. A successful biometric session removes the overlay and stores UNLOCK_TIME, and
 * a restart brings the overlay back only when that time is more than thirty seconds old. The
 * logout button ends the session and turns the preference off.
 */
package io.briravel.app

import android.content.Context
import android.view.ViewGroup
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import io.briravel.base_android.FingerPrintDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class LockTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    // The lock counts as shown while a FingerPrintDialog is a direct child of the content frame.
    private fun locked() = controller.get().findViewById<ViewGroup>(android.R.id.content).children.any { it is FingerPrintDialog }

    // commit is used rather than apply so that the value is stored before the activity reads it.
    private fun enableLock() = prefs.edit().putBoolean(Constants.IS_FINGERPRINT_ENABLE, true).commit()

    @Test
    fun theLockCoversTheFirstStartAndABiometricSuccessUnlocks() {
        enableLock()
        controller.setup()
        assertTrue(locked())
        val before = System.currentTimeMillis()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleMain()
        assertFalse(locked())
        // The stored unlock time must lie between the moment just before the success and now.
        assertTrue(prefs.getLong("UNLOCK_TIME", 0) in before..System.currentTimeMillis())
    }

    @Test
    fun theLockReturnsOnlyAfterMoreThanThirtySecondsAway() {
        enableLock()
        controller.setup()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleMain()
        // The pause records the unlock time; here it is moved back as if the app had been away.
        fun returnAfter(away: Long) {
            controller.pause().stop()
            prefs.edit().putLong("UNLOCK_TIME", System.currentTimeMillis() - away).commit()
            controller.start()
        }
        // 29 seconds is still inside the thirty-second window and 31 seconds is past it, so only
        // the second return locks the app again.
        returnAfter(29_000)
        assertFalse(locked())
        returnAfter(31_000)
        assertTrue(locked())
    }

    @Test
    fun logoutEndsTheSessionAndTurnsTheLockOffForGood() {
        enableLock()
        // Without a fingerprint service the lock still shows.
        Shadow.extract<ShadowContextImpl>(controller.get().baseContext).removeSystemService(Context.FINGERPRINT_SERVICE)
        controller.setup()
        controller.get().findViewById<ViewGroup>(R.id.logout_button).performClick()
        assertFalse(locked())
        assertTrue(controller.get().isLogOutCalled)
        // The default of true means this assertion passes only if false was actually stored.
        assertFalse(prefs.getBoolean(Constants.IS_FINGERPRINT_ENABLE, true))
        // With the preference off, no overlay comes back.
        controller.pause().stop().start()
        assertFalse(locked())
    }
}
