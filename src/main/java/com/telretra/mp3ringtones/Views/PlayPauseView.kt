/*
 * Draws a white play or pause symbol on a grid of tenths of the view's size, so it scales with the
 * view.
 */
package com.telretra.mp3ringtones.Views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class PlayPauseView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply { color = -1 }
    private var playing = false

    /**
     * Redraws at once; callers keep the shown symbol in step with playback.
     */
    fun setPlaying(playing: Boolean) {
        this.playing = playing
        invalidate()
    }

    fun toggle() = setPlaying(!playing)

    override fun onDraw(canvas: Canvas) {
        val w = width / 10f
        val h = height / 10f
        // While playing it shows pause bars spanning 3 to 4.5 and 5.5 to 7 tenths; otherwise a
        // right-pointing triangle.
        if (playing) {
            canvas.drawRect(3 * w, 3 * h, 4.5f * w, 7 * h, paint)
            canvas.drawRect(5.5f * w, 3 * h, 7 * w, 7 * h, paint)
        } else canvas.drawPath(Path().apply { moveTo(3.5f * w, 3 * h); lineTo(7 * w, 5 * h); lineTo(3.5f * w, 7 * h) }, paint)
    }
}
