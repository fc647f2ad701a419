/*
 * Gson mapping of a YouTube list response. Each item's snippet carries the video id, the title and
 * the high thumbnail URL. error holds the response's error object when one is present. Only the
 * fields named in SerializedName are read; any other JSON fields are ignored.
 */
package org.un.mobile.news.model

import com.google.gson.annotations.SerializedName

data class YoutubeItems(
    @SerializedName("items")
    val items: List<Item>?,
    @SerializedName("error")
    val error: Error?
) {
    /**
     * Being transient keeps language out of Gson parsing and writing, so it stays "en" after
     * parsing until NewsProvider sets it to the language the list was loaded for.
     */
    @Transient
    var language: String = "en"

    data class Item(
        @SerializedName("snippet")
        val snippet: Snippet
    ) {
        data class Snippet(
            @SerializedName("resourceId")
            val resourceId: ResourceId,
            @SerializedName("thumbnails")
            val thumbnails: Thumbnails,
            @SerializedName("title")
            val title: String
        ) {
            data class ResourceId(
                @SerializedName("videoId")
                val videoId: String
            )

            data class Thumbnails(
                @SerializedName("high")
                val high: High
            ) {
                data class High(
                    @SerializedName("url")
                    val url: String
                )
            }
        }
    }

    data class Error(
        @SerializedName("code")
        val code: Int,
        @SerializedName("errors")
        val errors: List<Err>,
        @SerializedName("message")
        val message: String
    ) {
        data class Err(
            @SerializedName("domain")
            val domain: String,
            @SerializedName("extendedHelp")
            val extendedHelp: String,
            @SerializedName("message")
            val message: String,
            @SerializedName("reason")
            val reason: String
        )
    }
}
