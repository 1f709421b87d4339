// Stand-in for Firebase Performance's trace: records its name, start and stop in Android's log.
package com.google.firebase.perf.metrics

import android.util.Log

class Trace(private val name: String) {
    fun start() {
        Log.i("FirebasePerformance", "start $name")
    }

    fun stop() {
        Log.i("FirebasePerformance", "stop $name")
    }
}
