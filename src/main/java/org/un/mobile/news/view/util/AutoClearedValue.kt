/*
 * Holds a fragment property's value and drops it when the fragment's lifecycle reaches ON_DESTROY,
 * through an observer that is registered when the delegate is built. A read after that, or before
 * any set, throws IllegalStateException. The autoCleared helpers create the delegate, either empty
 * or with a starting value.
 */
package org.un.mobile.news.view.util

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class AutoClearedValue<T : Any>(val fragment: Fragment) : ReadWriteProperty<Fragment, T> {

    private var _value: T? = null

    init {
        fragment.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                // After this, getValue throws until setValue is called again.
                _value = null
            }
        })
    }

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T = getValue()
    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) = setValue(value)

    fun getValue(): T = _value ?: throw IllegalStateException("should never call auto-cleared-value get when it might not be available")

    fun setValue(value: T) {
        _value = value
    }
}
fun <T : Any> Fragment.autoCleared() = AutoClearedValue<T>(this)
fun <T : Any> Fragment.autoCleared(value: T) = AutoClearedValue<T>(this).also { it.setValue(value) }
