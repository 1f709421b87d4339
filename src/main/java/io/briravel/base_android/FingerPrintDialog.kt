/*
 * A full-screen lock overlay that inflates its layout into itself, attaches to the activity's
 * content view and runs the prompt from getFingerPrintAuth. show reads the enable flag, fits the
 * icon and texts to the sensor state, and then showFingerPrintDialog starts the prompt and wires
 * the buttons. A successful prompt writes UNLOCK_TIME, the key BaseActivity compares against, then
 * calls onSuccess and removes the overlay. The success path uses the preferences handle that show
 * sets, so show must run first.
 */
package io.briravel.base_android

import android.content.Context
import android.content.SharedPreferences
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import io.briravel.base_android.finger_print.getFingerPrintAuth

class FingerPrintDialog(
    private val fragmentActivity: FragmentActivity,
    private val rootView: ViewGroup,
    private val onSuccess: (() -> Unit)? = null,
    private val onLogoutClick: (() -> Unit)? = null,
    private val onError: (() -> Unit)? = null
) : FrameLayout(fragmentActivity) {

    private val biometricManager: BiometricManager =
        BiometricManager.from(fragmentActivity)

    private lateinit var biometricLoginButton: ImageView
    private lateinit var sharedPref: SharedPreferences
    private var isFingerPrintEnable = false

    fun isFingerPrintPossible(): Boolean {
        // This is true only for BIOMETRIC_SUCCESS; any other status reported by BiometricManager
        // gives false.
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun show() {
        val child = LayoutInflater.from(context).inflate(R.layout.finger_print_layout, this, false)
        addView(child)

        rootView.addView(this)

        sharedPref = fragmentActivity.getSharedPreferences(
            fragmentActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        isFingerPrintEnable = sharedPref.getBoolean("isFingerPrintEnable", false)
        // When the flag is off, onError fires and the overlay is removed at once, but the steps
        // below still run on the detached view.
        if (!isFingerPrintEnable) {
            onError?.invoke()
            dismiss()
        }

        biometricLoginButton = findViewById(R.id.finger_print_image_view)
        // Below API 23, no prompt starts and no button gets a listener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            val fingerprintManager =
                fragmentActivity.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?

            if (fingerprintManager?.isHardwareDetected == true) {
                // With enrolled fingerprints, the layout's default icon and texts stay. With none
                // enrolled, no sensor found or a null manager, the face icon and the biometric
                // texts are shown instead.
                if (fingerprintManager.hasEnrolledFingerprints()) {
                    showFingerPrintDialog()
                } else {
                    biometricLoginButton.setImageResource(R.drawable.face_icon)
                    val titleText = findViewById<TextView>(R.id.finger_print_text)
                    val subTitle = findViewById<TextView>(R.id.biometric_auth_subtitle)
                    titleText.text = context.getString(R.string.cheking_biometric)
                    subTitle.text = context.getString(R.string.biometric_login_subtitle)
                    showFingerPrintDialog()
                }
            } else {
                biometricLoginButton.setImageResource(R.drawable.face_icon)
                val titleText = findViewById<TextView>(R.id.finger_print_text)
                val subTitle = findViewById<TextView>(R.id.biometric_auth_subtitle)
                titleText.text = context.getString(R.string.cheking_biometric)
                subTitle.text = context.getString(R.string.biometric_login_subtitle)
                showFingerPrintDialog()
            }
        }
    }

    private fun showFingerPrintDialog() {
        // The prompt is wrapped in a lambda so it can start on its own and from both buttons.
        val authFingerPrint = {
            fragmentActivity.getFingerPrintAuth({
                val sharedPrefEditor = sharedPref.edit()
                sharedPrefEditor.putLong("UNLOCK_TIME", System.currentTimeMillis())
                sharedPrefEditor.apply()
                // onSuccess runs before the overlay is removed. On error the overlay stays up, so
                // the user can retry with a button.
                onSuccess?.invoke()
                dismiss()
            }, error = {
                onError?.invoke()
            })
        }
        // The prompt starts at once only when the preference is on.
        if (isFingerPrintEnable) {
            authFingerPrint()
        }

        findViewById<CardView>(R.id.finger_print_button).setOnClickListener {
            authFingerPrint()
        }

        biometricLoginButton.setOnClickListener {
            authFingerPrint()
        }

        // Logout hands control to the host and removes the overlay without writing an unlock time.
        val logoutButton = findViewById<CardView>(R.id.logout_button)
        logoutButton.setOnClickListener {
            onLogoutClick?.invoke()
            dismiss()
        }
    }

    /**
     * This removes only this overlay and also forces the root to be visible.
     */
    private fun dismiss() {
        rootView.removeView(this)
        rootView.visibility = View.VISIBLE
    }
}
