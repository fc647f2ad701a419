/*
 * Supplies data-binding adapters that map layout attributes onto views: visibility switches, image
 * level, single compound-drawable slots with optional tint, toolbar scroll flags, and a
 * back-to-top button tied to a RecyclerView. Most adapters set one view property and keep no
 * state. The back-to-top adapter is the exception. An AppBarLayout offset listener writes the
 * button's vertical margin into a captured local variable. The RecyclerView scroll listener reads
 * that margin when it reveals the button, and a posted Runnable hides the button again after six
 * seconds.
 */
package org.un.mobile.news.view

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.databinding.BindingAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlin.jvm.JvmStatic

import org.un.mobile.news.R
import org.un.mobile.news.view.util.getActivity

object BindingAdapters {

    @BindingAdapter("visibleGone")
    @JvmStatic
    fun showHide(view: View, show: Boolean) {
        // GONE removes the view from layout, so neighbouring views move into its space.
        view.visibility = if (show) View.VISIBLE else View.GONE
    }

    @BindingAdapter("invisibleIfNot")
    @JvmStatic
    fun showInvisible(view: View, show: Boolean) {
        // INVISIBLE keeps the view's space in layout, so neighbouring views do not shift when it
        // toggles.
        view.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    @BindingAdapter("changeLevel")
    @JvmStatic
    fun changeLevel(imageView: ImageView, level: Int?) {
        // A null level is treated as 0.
        imageView.setImageLevel(level ?: 0)
    }

    /**
     * With requireAll = false the binding may omit chainedButtonClick; when it is set, it runs
     * after the built-in scroll-to-top click handling.
     */
    @BindingAdapter(value = ["addBackToTopButton", "chainedButtonClick"], requireAll = false)
    @JvmStatic
    fun addBackToTopButton(view: RecyclerView, backToTopButton: FloatingActionButton, chainedButtonClick: View.OnClickListener?) {

        // a valid button vertical margin only if on top of the view
        // if not on top, the revealing button should slide up from bottom
        var buttonVerticalMargin = 0
        // The offset listener is registered only when the view resolves to an activity that
        // contains app_bar; otherwise the margin stays 0.
        view.getActivity()?.apply {
            // The lambda captures buttonVerticalMargin by reference, so showThenHide sees later
            // changes. An offset of 0 means the bar is fully expanded. For example, a 168 px bar
            // at offset 0 gives a margin of 168, while an offset of -40 gives 0.
            findViewById<AppBarLayout>(R.id.app_bar)?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                buttonVerticalMargin = if (verticalOffset != 0) 0 else appBarLayout.height
            })
        }

        // The button starts hidden and appears only once the idle-scroll check below passes.
        backToTopButton.hide()

        view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            var dy = 0
            // One shared Runnable instance lets showThenHide cancel a pending hide before posting
            // a new one.
            val hider = Runnable {
                if (backToTopButton.visibility == View.VISIBLE) backToTopButton.hide()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                this.dy = dy
            }

            override fun onScrollStateChanged(v: RecyclerView, newState: Int) {
                // Any drag or fling hides a visible button at once.
                if (newState != RecyclerView.SCROLL_STATE_IDLE && backToTopButton.visibility == View.VISIBLE)
                    backToTopButton.hide()
                if (newState == RecyclerView.SCROLL_STATE_IDLE && backToTopButton.visibility != View.VISIBLE) {
                    // A layout manager that is not a LinearLayoutManager yields index 0, so the
                    // button is never shown.
                    val index = (v.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
                    // The button shows only when the first visible item is at position 5 or later.
                    if (index > 4)
                        showThenHide(hider)
                }
            }

            fun showThenHide(runnable: Runnable) {
                // A negative translation lifts the button by the app bar height while the bar is
                // expanded, and leaves it in place when the bar is collapsed.
                backToTopButton.translationY = -buttonVerticalMargin.toFloat()
                backToTopButton.show()
                // Removing the callback before posting restarts the six-second timer instead of
                // stacking several hides.
                backToTopButton.handler.removeCallbacks(runnable)
                backToTopButton.handler.postDelayed(runnable, 6000)
            }
        })

        backToTopButton.setOnClickListener {
            backToTopButton.hide()
            // scrollToPosition jumps to the top without a smooth-scroll animation.
            view.scrollToPosition(0)
            chainedButtonClick?.onClick(it)
        }
    }

    @BindingAdapter(value = ["drawableLeft", "drawableTint"], requireAll = false)
    @JvmStatic
    fun setDrawableStart(view: TextView, drawable: Drawable?, tintRes: Int? = null) {
        // The destructured array holds the left, top, right and bottom drawables, so only the left
        // slot is replaced. A null drawable clears that slot.
        val (_, drawableTop, drawableRight, drawableBottom) = view.compoundDrawables
        var drawableLeft = drawable
        if (drawableLeft != null && tintRes != null) {
            // The wrapped drawable is what receives the tint. SRC_ATOP recolours the opaque pixels
            // and keeps their alpha.
            drawableLeft = DrawableCompat.wrap(drawableLeft)
            // The tintRes value is passed straight to setTint, which takes a colour value.
            DrawableCompat.setTint(drawableLeft, tintRes)
            DrawableCompat.setTintMode(drawableLeft, PorterDuff.Mode.SRC_ATOP)
        }
        view.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom)
    }

    @BindingAdapter(value = ["drawableRight", "drawableTint"], requireAll = false)
    @JvmStatic
    fun setDrawableEnd(view: TextView, drawable: Drawable?, tintRes: Int? = null) {
        // Same as the left-slot variant, but this one replaces only the right slot.
        val (drawableLeft, drawableTop, _, drawableBottom) = view.compoundDrawables
        var drawableRight = drawable
        if (drawableRight != null && tintRes != null) {
            drawableRight = DrawableCompat.wrap(drawableRight)
            DrawableCompat.setTint(drawableRight, tintRes)
            DrawableCompat.setTintMode(drawableRight, PorterDuff.Mode.SRC_ATOP)
        }
        view.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom)
    }

    @BindingAdapter("drawableLeft")
    @JvmStatic
    fun setDrawableStart(view: Button, drawable: Drawable?) {
        // These Button variants replace one slot and apply no tint.
        val (_, drawableTop, drawableRight, drawableBottom) = view.compoundDrawables
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, drawableTop, drawableRight, drawableBottom)
    }

    @BindingAdapter("drawableRight")
    @JvmStatic
    fun setDrawableEnd(view: Button, drawable: Drawable?) {
        val (drawableLeft, drawableTop, _, drawableBottom) = view.compoundDrawables
        view.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawable, drawableBottom)
    }

    @BindingAdapter("collapsible")
    @JvmStatic
    fun setCollapsible(toolbar: Toolbar, collapsible: Boolean) {
        // The cast throws unless the toolbar's layout params are AppBarLayout.LayoutParams, so the
        // toolbar must sit directly inside an AppBarLayout.
        val params = toolbar.layoutParams as AppBarLayout.LayoutParams
        if (!collapsible) {
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL // no scroll
        } else {
            // SCROLL moves the toolbar off with the content, ENTER_ALWAYS brings it back on any
            // downward scroll, and SNAP settles it fully shown or fully hidden.
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        }
    }


}
