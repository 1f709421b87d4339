// Stand-in for Google's sign-in library, which no registry here serves; sign-in services are not
// rebuilt, so no account is ever signed in.
package com.google.android.gms.auth.api.signin

import android.content.Context

class GoogleSignInAccount(val idToken: String?)

object GoogleSignIn {
    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = null
}
