/*
 * Enables AppCompat vector drawables from resources and initializes Analytics when the application
 * is created.
 */
package org.un.mobile.news

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate

import org.un.mobile.news.view.util.Analytics

class UNApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        Analytics.init(this)
    }

}
