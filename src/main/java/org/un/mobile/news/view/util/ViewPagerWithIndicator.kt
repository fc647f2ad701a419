/*
 * Hosts a ViewPager inflated from a layout, with an optional centered circle indicator and timed
 * auto-advance. One Runnable posted on this view drives rotation: enableRotation stores the period
 * and starts it, each run advances a page and reposts itself, and every touch this view intercepts
 * restarts the delay.
 */
package org.un.mobile.news.view.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import org.un.mobile.news.Constants
import org.un.mobile.news.R

private const val hiderHeightFactor = 0.029880478087649404

class ViewPagerWithIndicator @kotlin.jvm.JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, attrs: Int = 0) : FrameLayout(context, attributeSet, attrs) {
    init {
        // Inflation must come first because initializers run in declaration order, so the
        // secondaryIndicator lookup in the later init block depends on these inflated children.
        inflate(context, R.layout.layout_view_pager_with_indicator, this)
    }

    private val viewPager by lazy { findViewById<ViewPager>(R.id.layout_view_pager_with_indicator_pager) }
    private val secondaryIndicator: CirclePageIndicator
    private val indicatorContainer by lazy { findViewById<RelativeLayout>(R.id.indicatorContainer) }
    private var rotatePeriod = 0L

    init {
        secondaryIndicator = findViewById(R.id.layout_view_pager_with_indicator_secondary_indicator)
    }

    fun getAdapter(): PagerAdapter? = viewPager.adapter

    fun setAdapter(adapter: PagerAdapter) {
        viewPager.adapter = adapter
    }

    /**
     * Swaps the indicator container for the centered circle indicator and binds that indicator to
     * this pager.
     */
    fun setAdapterWithCenteredIndicator(adapter: PagerAdapter) {
        indicatorContainer.visibility = View.GONE
        secondaryIndicator.visibility = View.VISIBLE
        viewPager.adapter = adapter
        secondaryIndicator.viewPager = viewPager
    }

    private val rotator by lazy {
        object:Runnable {
            override fun run() {
                viewPager.adapter?.let { adapter ->
                    val lastPageIndex = adapter.count - 1
                    val pageIndex = viewPager.currentItem
                    // Wraps to the first page after the last: with 3 pages, item 2 goes to 0. With
                    // no adapter nothing is reposted, so rotation stops.
                    viewPager.currentItem = if(pageIndex < lastPageIndex) pageIndex + 1 else 0
                    rotate()
                }
            }
        }
    }

    /**
     * A period of 0 or less clears pending runs and, since rotate then posts nothing, turns
     * rotation off.
     */
    fun enableRotation(period: Long = Constants.VIDEO_AUTO_ROTATE_PERIOD) {
        rotatePeriod = period
        removeCallbacks(rotator)
        rotate()
    }

    private fun rotate() {
        if(rotatePeriod > 0L) {
            // Removing first keeps at most one pending run however often rotate is called.
            removeCallbacks(rotator)
            postDelayed(rotator, rotatePeriod)
        }
    }

    override fun setLayoutParams(v: ViewGroup.LayoutParams?) {
        super.setLayoutParams(v)
        bottomHider?.let { hider ->
            val hiderParams = hider.layoutParams
            v?.let {
                hiderParams.height = Math.round(it.height.toDouble() * hiderHeightFactor).toInt()
                hider.layoutParams = hiderParams
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return super.onTouchEvent(event)
    }

    private var bottomHider: View? = null

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        rotate()
        return super.onInterceptTouchEvent(ev)
    }
}
