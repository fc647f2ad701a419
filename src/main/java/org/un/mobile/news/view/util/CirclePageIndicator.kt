/*
 * Draws a row of page dots for a ViewPager. The viewPager setter moves one page-change listener
 * from the old pager to the new one. That listener stores the selected page and redraws, and
 * onDraw reads the page count from the pager's adapter on every pass.
 */
package org.un.mobile.news.view.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import org.un.mobile.news.R

/**
 * One circle per page of [viewPager], centred in a row; the current page's circle is filled.
 */
class CirclePageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    /**
     * Four density-independent pixels, for example 8 px at density 2.
     */
    private val radius = 4 * resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.un_color) }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = radius / 3
        color = fill.color
    }

    var currentPage = 0
        private set

    private val listener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            currentPage = position
            invalidate()
        }
    }

    var viewPager: ViewPager? = null
        set(value) {
            field?.removeOnPageChangeListener(listener)
            field = value
            value?.addOnPageChangeListener(listener)
            currentPage = value?.currentItem ?: 0
            invalidate()
        }

    val pageCount get() = viewPager?.adapter?.count ?: 0

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = pageCount
        if (count == 0) return
        // Centres sit three radii apart. With width 100, radius 8 and three pages, x starts at
        // (100 - 48) / 2 = 26, which gives centres at 26, 50 and 74.
        val step = radius * 3
        var x = (width - step * (count - 1)) / 2f
        val y = height / 2f
        for (page in 0 until count) {
            canvas.drawCircle(x, y, radius, if (page == currentPage) fill else stroke)
            x += step
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height asks for four radii, within what the parent allows, and the width takes the
        // default size.
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((radius * 4).toInt(), heightMeasureSpec))
    }
}
