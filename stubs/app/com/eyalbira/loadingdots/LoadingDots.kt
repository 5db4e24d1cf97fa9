// Stand-in for the LoadingDots library view, which no registry serves: a view that draws a row
// of three dots, without the library's animation.
package com.eyalbira.loadingdots

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Only View reads attrs, so count, colour and size stay fixed here, unlike the library's
 * configurable attributes.
 */
class LoadingDots @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val dots = 3

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dot = Math.round(8 * resources.displayMetrics.density)
        setMeasuredDimension(resolveSize(dot * (2 * dots - 1), widthMeasureSpec), resolveSize(dot, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        for (i in 0 until dots) {
            canvas.drawCircle(radius + i * 4 * radius, radius, radius, paint)
        }
    }
}
