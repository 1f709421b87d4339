package io.briravel.app

import com.google.firebase.messaging.FirebaseMessagingService

/** Receives the push service's token, which the bridge hands to the page. */
class AppMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        MainActivity.firebaseToken = token
    }
}
