/*
 * Holds one shared Gson, built on first use, that writes null fields instead of omitting them.
 */
package org.un.mobile.news.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

private inline fun <reified T> Gson.fromJson(json: String): T =
    fromJson(json, object : TypeToken<T>() {}.type)

val gson: Gson by lazy { GsonBuilder().serializeNulls().create() }
