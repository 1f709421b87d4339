/*
 * Runs one biometric check on the activity. It builds a prompt that calls back on the main
 * executor, shows it with a title, a subtitle and a cancel button, and sends success to success()
 * and errors to error().
 */
package io.briravel.base_android.finger_print

import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.briravel.base_android.R

/** Shows the biometric prompt and reports its outcome to [success] or [error]. */
fun FragmentActivity.getFingerPrintAuth(success: () -> Unit, error: () -> Unit) {
    val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = success()

        // Pressing the cancel button also arrives here, so error() covers the user dismissing the
        // prompt. A rejected fingerprint calls neither callback, and the prompt stays open.
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = error()
    })
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.cheking_biometric))
            .setSubtitle(getString(R.string.biometric_login_subtitle))
            .setNegativeButtonText(getString(R.string.cancel))
            .build(),
    )
}
