package org.un.mobile.news.view.util

import android.animation.Animator
import android.view.ViewPropertyAnimator

fun ViewPropertyAnimator.doing(atEnd: () -> Unit) {
    val thisDoing = this
    setListener(object: SimpleAnimatorListener() {
        override fun onAnimationEnd(animation: Animator) {
            // Clearing first stops atEnd from running on later animations of this animator.
            thisDoing.setListener(null)
            atEnd()
        }

        override fun onAnimationCancel(animation: Animator?) {
            // Cancelling skips atEnd.
            thisDoing.setListener(null)
        }
    })
}
