/*
 * A swipe-to-refresh layout that reports finger down and finger up to optional callbacks, then
 * does its normal touch handling.
 */
package io.briravel.app

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MySwipeRefreshLayout(context: Context?, attributeSet: AttributeSet?) : SwipeRefreshLayout(context!!, attributeSet) {
    /**
     * The callbacks run before super and whatever it returns; other actions, such as MOVE, trigger
     * neither of them.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            onActionDown?.run()
        } else if (ev.action == MotionEvent.ACTION_UP) {
            onActionUp?.run()
        }
        return super.onTouchEvent(ev)
    }

    var onActionDown: Runnable? = null
    var onActionUp: Runnable? = null
}
