/*
 * Moves a floating overlay window with a finger drag and treats a touch that never passes the slop
 * distance as a tap. The touch start point, starting window position and dragged flag live in Ref
 * holders supplied by the caller, so they persist between MotionEvents. ACTION_DOWN must come
 * first to seed them. MOVE repositions the window through the controller's WindowManager, and UP
 * or CANCEL restores the scale and saves a dragged position to preferences.
 */
package app.core

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import kotlin.jvm.internal.Ref

class OverlayDragListener(
    private val downRawX: Ref.FloatRef,
    private val downRawY: Ref.FloatRef,
    private val startX: Ref.IntRef,
    private val overlayHolder: OverlayController,
    private val startY: Ref.IntRef,
    private val dragged: Ref.BooleanRef,
    private val touchSlop: Float,
    private val onTap: () -> Unit
) : View.OnTouchListener {
    override fun onTouch(v: View, ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX.element = ev.rawX
                downRawY.element = ev.rawY
                // The window position at touch start; each MOVE adds the total finger offset to it
                // instead of adding up per-event deltas.
                startX.element = (overlayHolder.layoutParams as WindowManager.LayoutParams).x
                startY.element = (overlayHolder.layoutParams as WindowManager.LayoutParams).y
                dragged.element = false
                v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(60L).start()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.rawX - downRawX.element
                val dy = ev.rawY - downRawY.element
                // Dragging begins once the straight-line distance passes touchSlop and stays on
                // until the next DOWN; for example dx=6 and dy=8 give 10, which starts a drag only
                // if touchSlop is below 10.
                if (!dragged.element && Math.hypot(dx.toDouble(), dy.toDouble()).toFloat() > touchSlop) {
                    dragged.element = true
                }
                if (dragged.element) {
                    val lp = overlayHolder.layoutParams as WindowManager.LayoutParams
                    lp.x = (startX.element + dx).toInt()
                    lp.y = (startY.element + dy).toInt()
                    val root = overlayHolder.overlayView
                    if (root != null) {
                        try {
                            (overlayHolder.windowManager as WindowManager).updateViewLayout(root as View, lp)
                        } catch (e: Exception) { }
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(90L).start()
                if (dragged.element) {
                    OverlayController.sp.edit().putInt("overlay_x", (overlayHolder.layoutParams as WindowManager.LayoutParams).x).apply()
                    OverlayController.sp.edit().putInt("overlay_y", (overlayHolder.layoutParams as WindowManager.LayoutParams).y).apply()
                } else if (ev.actionMasked == MotionEvent.ACTION_UP) {
                    if (Math.abs(ev.rawX - downRawX.element) < touchSlop) {
                        onTap.invoke()
                    }
                }
            }
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture after
        // DOWN.
        return true
    }
}
