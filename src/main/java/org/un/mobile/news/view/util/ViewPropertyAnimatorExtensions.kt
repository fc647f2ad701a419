/*
 * Runs a callback once when a view property animation ends, then detaches its listener.
 */
package org.un.mobile.news.view.util

import android.animation.Animator
import android.view.ViewPropertyAnimator

fun ViewPropertyAnimator.doing(atEnd: () -> Unit) {
    setListener(object: SimpleAnimatorListener() {
        override fun onAnimationEnd(animation: Animator) {
            this@doing.setListener(null)
            atEnd()
        }

        // Cancelling detaches the listener without calling atEnd.
        override fun onAnimationCancel(animation: Animator?) {
            this@doing.setListener(null)
        }
    })
}
