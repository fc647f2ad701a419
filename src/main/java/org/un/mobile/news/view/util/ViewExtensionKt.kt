/*
 * Extension helpers for views: toggling visibility, showing or hiding the soft keyboard, fading,
 * and finding the hosting activity.
 */
package org.un.mobile.news.view.util

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

fun View.changeVisibility(isVisible: Boolean) {
    if (isVisible) {
        // Visibility is written only when it differs; hiding uses GONE, so the view takes no
        // layout space.
        if (visibility != View.VISIBLE) visibility = View.VISIBLE
    } else {
        if (visibility != View.GONE) visibility = View.GONE
    }
}

fun EditText?.hideKeyboard() {
    // A null receiver does nothing.
    if (this == null) return
    val imm: InputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)

    clearFocus()
}

fun EditText?.showKeyboard() {
    if (this== null)return
    // Focus is requested first so that the keyboard has a focused view to attach to.
    this.requestFocus()
    val imm: InputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(this, 0)
}

/**
 * Fades to alpha 0, then hands `doing` a block that runs the action and fades back to 1.
 */
inline fun View.fadeInOut(crossinline run: () -> Unit) = animate().alpha(0f).doing {
    run()
    animate().alpha(1f)
}

fun View.getActivity(): AppCompatActivity? {
    var ctx: Context? = this.context
    // Walks the wrapper chain, such as a theme wrapper around the activity; returns null if no
    // AppCompatActivity is found.
    while (ctx is ContextWrapper) {
        if (ctx is AppCompatActivity) {
            return ctx
        }
        ctx = ctx.baseContext
    }
    return null
}
