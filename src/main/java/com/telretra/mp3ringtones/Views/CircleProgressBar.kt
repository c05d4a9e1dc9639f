/*
 * White ring that shows progress as a clockwise arc starting at the top.
 */
package com.telretra.mp3ringtones.Views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class CircleProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 12f
        color = -1
    }

    var progress = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * 3.6 degrees per percent, so 50 gives 180. The 6 px inset is half the 12 px stroke, which
     * keeps the stroke inside the view.
     */
    override fun onDraw(canvas: Canvas) =
        canvas.drawArc(6f, 6f, width - 6f, height - 6f, -90f, 3.6f * progress, false, paint)
}
