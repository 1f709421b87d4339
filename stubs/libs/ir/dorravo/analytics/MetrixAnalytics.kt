// Stand-in for the Metrix analytics library, which no registry here serves: events and their
// attributes are written to Android's log.
package ir.dorravo.analytics

import android.util.Log

object MetrixAnalytics {
    @JvmStatic
    fun newEvent(key: String, attributes: Map<String, String>) {
        Log.i("Metrix", "event $key $attributes")
    }
}
