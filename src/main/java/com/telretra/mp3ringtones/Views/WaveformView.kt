/*
 * Draws levels as vertical lines centred on the middle, one per value, spread evenly across the
 * width.
 */
package com.telretra.mp3ringtones.Views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class WaveformView(context: Context) : View(context) {
    private val paint = Paint().apply { color = 0xFF1E88E5.toInt() }

    var levels = DoubleArray(0)
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        for (i in levels.indices) {
            val x = i * width / levels.size.toFloat()
            // Line length is level times height: with height 200, level 0.5 spans 50 to 150, and
            // level 0 draws a point.
            canvas.drawLine(x, height * (1 - levels[i].toFloat()) / 2, x, height * (1 + levels[i].toFloat()) / 2, paint)
        }
    }
}
