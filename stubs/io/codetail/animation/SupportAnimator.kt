// Stand-in for the CircularReveal library (io.codetail.animation), which is not served here: it
// animates the reveal radius and clips the view to the square around that circle.
package io.codetail.animation

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.View

/**
 * Each frame of the radius animation sets the view's clipBounds around (x, y); reverse builds a
 * new animator with swapped radii that copies only the interpolator.
 */
object ViewAnimationUtils {
    fun createCircularReveal(view: View, x: Int, y: Int, startRadius: Float, endRadius: Float) =
        SupportAnimator(view, x, y, startRadius, endRadius)
}

class SupportAnimator(val view: View, val x: Int, val y: Int, val startRadius: Float, val endRadius: Float) {
    private val animator = ValueAnimator.ofFloat(startRadius, endRadius)

    interface AnimatorListener {
        fun onAnimationEnd()
    }

    init {
        animator.addUpdateListener {
            val r = (it.animatedValue as Float).toInt()
            view.clipBounds = Rect(x - r, y - r, x + r, y + r)
        }
    }

    fun setInterpolator(interpolator: TimeInterpolator) = animator.setInterpolator(interpolator)

    fun setDuration(duration: Int) = animator.setDuration(duration.toLong())

    fun reverse() = SupportAnimator(view, x, y, endRadius, startRadius).also { it.setInterpolator(animator.interpolator) }

    fun start() = animator.start()

    fun addListener(listener: AnimatorListener) = animator.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) = listener.onAnimationEnd()
    })
}
