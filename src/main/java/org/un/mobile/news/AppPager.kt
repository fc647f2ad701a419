/*
 * A ViewPager that responds to swipes only while page index 1 is current; on any other page both
 * touch hooks return false, so swiping is off.
 */
package org.un.mobile.news

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class AppPager(context: Context, attrs : AttributeSet) : ViewPager(context, attrs) {
    override fun onInterceptTouchEvent(event: MotionEvent) = allowSwipe() && super.onInterceptTouchEvent(event)
    override fun onTouchEvent(event: MotionEvent) = allowSwipe() && super.onTouchEvent(event)
    private fun allowSwipe() = currentItem == 1
}
