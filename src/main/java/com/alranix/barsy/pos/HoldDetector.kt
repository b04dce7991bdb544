package com.alranix.barsy.pos

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * Calls [onHold] when one finger stays down, without moving, for [holdMs]. Lifting, a second
 * finger, moving beyond the touch slop or disabling cancels the pending hold.
 */
class HoldDetector(private val holdMs: Long, private val onHold: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val runHold = Runnable { onHold() }
    private var downX = 0f
    private var downY = 0f

    var enabled: Boolean = false
        set(value) {
            field = value
            if (!value) cancel()
        }

    fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!enabled) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                handler.removeCallbacks(runHold)
                handler.postDelayed(runHold, holdMs)
            }
            MotionEvent.ACTION_MOVE -> {
                val slop = ViewConfiguration.getTouchSlop()
                if (Math.abs(ev.x - downX) > slop || Math.abs(ev.y - downY) > slop) cancel()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> cancel()
        }
        return false
    }

    fun cancel() = handler.removeCallbacks(runHold)
}
