/*
 * Checks two small callback holders. MySwipeRefreshLayout runs onActionDown and onActionUp only
 * for the matching touch actions, and OutcomeCallbacks maps retry, succeed and fail each to its
 * own lambda.
 */
package io.briravel.app

import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import app.outcome.OutcomeCallbacks
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MySwipeRefreshLayoutTest {
    @Test
    fun downAndUpReachTheirListenersOnly() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val layout = MySwipeRefreshLayout(context, null)
        layout.addView(android.view.View(context))
        // measure(0, 0) gives the layout and its child a measured state before the touch events
        // are dispatched.
        layout.measure(0, 0)
        val seen = mutableListOf<String>()
        layout.onActionDown = Runnable { seen += "down" }
        layout.onActionUp = Runnable { seen += "up" }
        // A move arrives between the down and the up and must reach neither listener.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            layout.onTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        }
        assertEquals(listOf("down", "up"), seen)
    }

    @Test
    fun outcomeCallbacksRunTheirOwnCallback() {
        val seen = mutableListOf<String>()
        // The constructor takes success, retry and failure in that order; calling them in a
        // different order shows that each call is wired to its own argument.
        val callbacks = OutcomeCallbacks({ seen += "success" }, { seen += "retry" }, { seen += "failure" })
        callbacks.retry()
        callbacks.succeed()
        callbacks.fail()
        assertEquals(listOf("retry", "success", "failure"), seen)
    }
}
