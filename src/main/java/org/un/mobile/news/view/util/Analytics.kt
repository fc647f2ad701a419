/*
 * Sends named events to Firebase Analytics by turning a map of parameters into a Bundle. init must
 * run before the first log call, because firebase is a lateinit field and reading it earlier
 * throws.
 */
package org.un.mobile.news.view.util

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.text.take
import kotlin.text.takeLast

object Analytics {

    private lateinit var firebase: FirebaseAnalytics

    fun init(context: Context) {
        firebase = FirebaseAnalytics.getInstance(context)
    }

    const val PARAM_NAME_MAX_LENGTH = 40
    const val PARAM_VALUE_MAX_LENGTH = 100

    @Suppress("MemberVisibilityCanBePrivate")
    fun log(type: String, params: Map<String, Any?>) {
        val bundle = Bundle()
        for ((key, value) in params) {
            when(value) {
                null -> {
                    // skip
                }

                is Int -> {
                    bundle.putLong(key.take(PARAM_NAME_MAX_LENGTH), value.toLong())
                }

                is Long -> {
                    bundle.putLong(key.take(PARAM_NAME_MAX_LENGTH), value)
                }

                is Number -> {
                    bundle.putDouble(key.take(PARAM_NAME_MAX_LENGTH), value.toDouble())
                }

                else -> {
                    // Values keep their last 100 characters, while names keep their first 40.
                    bundle.putString(key.take(PARAM_NAME_MAX_LENGTH), value.toString().takeLast(PARAM_VALUE_MAX_LENGTH))
                }
            }
        }

        firebase.logEvent(type, bundle)
    }
}
