/*
 * A base screen that covers its content with a fingerprint lock when it starts, if the stored
 * preference enables the lock. onStart builds the lock overlay and decides whether to show it.
 * onPause stamps the time the screen was left, and that stamp together with isFirstTime sets a
 * 30-second grace window. Subclasses supply onLogout, which the overlay's logout button triggers.
 */
package io.briravel.base_android

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    lateinit var fingerPrintDialog: FingerPrintDialog
    private lateinit var sharedPref: SharedPreferences
    var isLogOutCalled = false
    var isLockEnable = true
    var isFirstTime = true
    var isUnLock = false
    override fun onStart() {
        super.onStart()

        sharedPref = getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // The overlay is rebuilt on each start. Its three callbacks mark the unlock, run the
        // subclass logout, or clear isLockEnable after an auth error.
        fingerPrintDialog = FingerPrintDialog(this, window.decorView.findViewById<ViewGroup>(android.R.id.content), {
            isUnLock = true
        }, {
            isLogOutCalled = true
            onLogout()
        }, {
            isLockEnable = false
        })

        isLockEnable = fingerPrintDialog.isFingerPrintPossible()
        val isFingerPrintEnable = sharedPref.getBoolean("isFingerPrintEnable", false)
        if (isFingerPrintEnable) {
            // A missing stamp defaults to now, so it counts as fresh and only isFirstTime can
            // force the lock.
            val lastUnlockTime = sharedPref.getLong("UNLOCK_TIME", System.currentTimeMillis())
            // Lock again once more than 30 seconds have passed since the last unlock
            if (lastUnlockTime + 30000 < System.currentTimeMillis() || isFirstTime) {
                fingerPrintDialog.show()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The time is stamped only while the lock is enabled. Clearing isFirstTime here makes
        // later starts rely on the time check alone.
        if(sharedPref.getBoolean("isFingerPrintEnable", false)){
            sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val sharedPrefEditor = sharedPref.edit()
            sharedPrefEditor.putLong("UNLOCK_TIME", System.currentTimeMillis())
            sharedPrefEditor.apply()
            isFirstTime = false
        }
    }

    abstract fun onLogout()
}
