/*
 * Shared string keys; the first matches the preference key that BaseActivity and FingerPrintDialog
 * read as a literal.
 */
package io.briravel.app

object Constants {
    const val IS_FINGERPRINT_ENABLE = "isFingerPrintEnable"
    const val LOGOUT_ACTION = "logoutAction"
}
