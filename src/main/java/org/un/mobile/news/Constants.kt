/*
 * Shared language checks, cache file names and timing values used by the news and video loaders.
 */
package org.un.mobile.news

object Constants {
    /**
     * Matches by prefix, so a tag such as "pt-BR" or "zh_CN" counts as supported.
     */
    fun isSupportedLanguage(language: String): Boolean = when {
        language.startsWith("en") -> true
        language.startsWith("zh") -> true
        language.startsWith("ru") -> true
        language.startsWith("fr") -> true
        language.startsWith("es") -> true
        language.startsWith("ar") -> true
        language.startsWith("pt") -> true
        language.startsWith("sw") -> true
        language.startsWith("hi") -> true
        else -> false
    }

    private fun isSupportedVideoLanguage(language: String): Boolean = when {
        language.startsWith("en") -> true
        language.startsWith("zh") -> true
        language.startsWith("ru") -> true
        language.startsWith("fr") -> true
        language.startsWith("es") -> true
        language.startsWith("ar") -> true
        else -> false
    }

    /**
     * The language is inserted as given, so "en" gives main_youtube_en.json, which NewsProvider
     * looks for in the RSS cache directory.
     */
    fun getMainVideosFile(language: String): String = "main_youtube_$language.json"

    fun getLatestFeaturesFile(language: String): String = "latest_features_$language.html"

    /**
     * In milliseconds: 60*60*1000 = 3,600,000.
     */
    const val VIDEO_CACHE_TIMEOUT: Long = 60*60*1000
    const val VIDEO_AUTO_ROTATE_PERIOD = 6100L
}
