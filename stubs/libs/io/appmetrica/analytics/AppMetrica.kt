// Stand-in for the AppMetrica analytics library, which no registry here serves: events are written to
// Android's log.
package io.appmetrica.analytics

import android.util.Log

object AppMetrica {
    @JvmStatic
    fun reportEvent(eventName: String) {
        Log.i("AppMetrica", "event $eventName")
    }
}
