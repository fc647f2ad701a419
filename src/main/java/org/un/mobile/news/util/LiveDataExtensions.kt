/*
 * Adds observers that stay attached only while the callback returns true, tied to an owner's
 * lifecycle or registered forever when no owner is given.
 */
package org.un.mobile.news.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

inline fun <T> LiveData<T>.observeWhile(
    owner: LifecycleOwner? = null,
    crossinline onChange: (t: T) -> Boolean
) = object : Observer<T> {

    override fun onChanged(t: T) {
        if (!onChange(t)) removeObserver(this)
    }

}. also { if (owner != null) observe(owner, it) else observeForever(it) }

/**
 * Always returns false, so it detaches after the first value.
 */
inline fun <T> LiveData<T>.observeOnce(
    owner: LifecycleOwner? = null,
    crossinline action: (t: T) -> Unit
) = observeWhile(owner) { action(it); false }
