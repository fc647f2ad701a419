/*
 * Fetches news content: RSS feeds through RssReader, one image per item into the RSS cache
 * directory, a YouTube video list and a trimmed home page of latest features. init(context) has to
 * run before any fetch, because it creates the reader and the OkHttp client that every network
 * path uses. Feeds and videos are returned as LiveData updated with postValue, while the
 * latest-features page is handed to a callback. The shared companion language field selects cache
 * file names and is passed to the reader.
 */
package org.un.mobile.news

import android.content.Context
import android.os.SystemClock
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.gson.reflect.TypeToken

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

import okhttp3.OkHttpClient
import okhttp3.Request

import org.un.mobile.news.model.YoutubeItems
import org.un.mobile.news.model.repository.Resource
import org.un.mobile.news.util.HttpClient
import org.un.mobile.news.util.gson
import org.un.mobile.news.util.substring
import org.un.rss.RssBreakException
import org.un.rss.RssFeed
import org.un.rss.RssItem
import org.un.rss.RssReader
import org.un.rss.RssReaderHandler

class NewsProvider {
    private var rssReader: RssReader? = null
    var bookmarks: Bookmarks? = null
    private lateinit var okHttpClient: OkHttpClient

    init {
        // Each construction overwrites the companion's instance, so NewsProvider.instance is
        // always the most recently built provider.
        instance = this
    }

    /**
     * Builds a new RssReader on the cache directory on every call but creates the OkHttp client
     * only once. If Bookmarks throws, the error is logged and bookmarks keeps its previous value.
     * Returns this.
     */
    fun init(context: Context) = apply {
        rssReader = RssReader(context.cacheDir)
        try {
            bookmarks = Bookmarks(rssReader, context.filesDir)
        } catch (e: Exception) {
            Log.e("UNNews", "init Bookmarks", e)
        }
        if (!::okHttpClient.isInitialized) okHttpClient = HttpClient.of(context)
    }

    /**
     * Throws NullPointerException if init has not run yet, since rssReader is still null.
     */
    fun getTopic(url: String, encoding: String, rHandler: RssReaderHandler): RssFeed =
        rssReader!!.read(url, language, encoding, rHandler)

    /**
     * start returns cache, which is true only when prevItems is empty; while it is true, items are
     * appended to oldItems, and finishCache posts them as loading before switching to collecting
     * newItems. When prevItems is given, every item goes straight to the comparison path.
     */
    fun readFeed(url: String, prevItems: List<RssItem> = listOf()): LiveData<Resource<List<RssItem>>> {
        val data = MutableLiveData<Resource<List<RssItem>>>()
        getTopic(url, "utf-8", object : RssReaderHandler {
            val oldItems = ArrayList<RssItem>(prevItems)
            var newItems = ArrayList<RssItem>()
            var cache = oldItems.isEmpty()
            override fun start(feed: RssFeed) = cache
            override fun addItem(item: RssItem) {
                if (cache) oldItems.add(item) else {
                    // Stops at the first item whose link equals the newest old item's link.
                    // Example: old [C, B, A] and feed D, C, B gives newItems [D] and a final list
                    // [D, C, B, A].
                    if (oldItems.firstOrNull()?.link == item.link) throw RssBreakException()
                    newItems.add(item)
                }
            }
            override fun finishCache(feed: RssFeed) {
                data.postValue(Resource.loading(oldItems))
                cache = false
            }
            var failed = false
            override fun finish(feed: RssFeed) {
                // New items go in front of the old ones, keeping newest-first order. finish() also
                // follows error(), whose value must not be replaced.
                if (!failed) data.postValue(Resource.success(newItems + oldItems))
            }
            // Posts the error together with the items gathered so far, new ones first.
            override fun error(feed: RssFeed, e: Exception) {
                failed = true
                data.postValue(Resource.error(e, newItems + oldItems))
            }
        })
        return data
    }

    /**
     * Stores one image for item at RssReader.getImageCachePath(item, viewStyle). An image
     * enclosure supplies the URL directly; otherwise the item's page is downloaded and scanned
     * line by line, stopping at a line that starts with "<footer". When no URL is found, an empty
     * no-image file is created and IOException is thrown.
     */
    @Throws(IOException::class)
    fun downloadImage(item: RssItem, viewStyle: Int) {
        val now = SystemClock.currentThreadTimeMillis()
        val enc = item.enclosure
        var fetchedUrl: String? = null
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        var fetchedByteCount = 0L

        try {
            // Image enclosures skip the page scan; their URL only gets the cropped-size rewrite
            // for viewStyle.
            if (enc?.isImage == true) fetchedUrl = getImageCroppedUrl(enc.url, viewStyle)
            else {
                var br: BufferedReader? = null
                try {
                    val call = okHttpClient.newCall(
                        Request.Builder()
                            .url(item.link)
                            .build()
                    )
                    val response = call.execute()
                    val body = response.body!!
                    br = BufferedReader(InputStreamReader(body.byteStream()), 256)
                    // i stays 0 until the marker line (the JWPlayer setup or the featured-media
                    // div) is seen, then becomes 1; it also picks the wording of the no-image
                    // message.
                    var i = 0
                    var line = br.readLine()

                    if (enc?.isAudio == true) {
                        // audio page: the image is given in the JWPlayer setup after "var playerInstance", up to <footer
                        while (line != null && !line.startsWith("<footer")) {
                            if (line.startsWith("var playerInstance")) i = 1
                            else if (i != 0) {
                                // The text image: followed by a space and a quote is 8 characters,
                                // so the URL runs from s + 8 to the next quote; for example,
                                // image: "a.jpg" yields a.jpg.
                                val s = line.indexOf("image: \"")
                                if (s != -1) {
                                    val e = line.indexOf('\"', s + 8)
                                    if (e != -1) {
                                        fetchedUrl = line.substring(s + 8, e)
                                        if (MyLog.DEBUG) MyLog.v("downloadImage($item): extracted image(JWPlayer's image) url '${fetchedUrl}' from page ${item.link}")
                                        break
                                    }
                                }
                            }
                            line = br.readLine()
                        }
                        if (fetchedUrl == null) {
                            val path = RssReader.getNoImageCachePath(item)
                            File(path).createNewFile()
                            throw IOException(
                                (if (i != 0) "There is no image in JWPlayer" else "There is no JWPlayer") +
                                        ", created no-image file $path"
                            )
                        }
                    } else {
                        // article page: the image is taken from the line that opens the featured-media div
                        while (line != null && !line.startsWith("<footer")) {
                            // Only one line is examined: the first line starting with the
                            // featured-media div. Its src attribute is taken if present, and the
                            // loop then breaks either way.
                            if (line.startsWith("<div class=\"featured-media")) i = 1
                            if (i == 0) {
                                line = br.readLine(); continue
                            }
                            // src=" is 5 characters, so the URL starts at s + 5.
                            val s = line.indexOf("src=\"")
                            if (s != -1) {
                                val e = line.indexOf("\"", s + 9)
                                if (e != -1) fetchedUrl = line.substring(s + 5, e)
                            }
                            break
                        }

                        if (fetchedUrl != null) {
                            // Only spaces are percent-encoded, so "a b.jpg" becomes "a%20b.jpg";
                            // other characters are left unchanged.
                            if (fetchedUrl!!.lastIndexOf(" ") != -1)
                                fetchedUrl = fetchedUrl!!.replace(" ", "%20")
                            if (MyLog.DEBUG) MyLog.v("downloadImage($item): extracted image(featured-media) url '${fetchedUrl}' from page ${item.link}")
                        }

                        if (fetchedUrl == null) {
                            // The empty file at the no-image cache path is created before the
                            // exception is thrown.
                            val path = RssReader.getNoImageCachePath(item)
                            File(path).createNewFile()
                            throw IOException(
                                (if (i != 0) "There is no image in featured-media" else "There is no featured-media tag") +
                                        ", created no-image file $path"
                            )
                        }
                    }
                    fetchedUrl = getImageCroppedUrl(fetchedUrl!!, viewStyle)
                } finally {
                    br?.close()
                }
            }

            // Both paths meet here with fetchedUrl set; any status other than 200 aborts before a
            // file is opened.
            val response = okHttpClient.newCall(Request.Builder().url(fetchedUrl!!).build()).execute()
            val responseCode = response.code
            if (responseCode != 200) throw IOException("got response '$responseCode' (!=200) from $fetchedUrl")
            inputStream = response.body!!.byteStream()
            // The body is written to the cache path plus a trailing underscore and renamed into
            // place only after the copy completes, so the final path never holds a partial image.
            val cachedImagePathTMP = RssReader.getImageCachePath(item, viewStyle) + '_'
            val cachedImageTMP = File(cachedImagePathTMP)
            outputStream = FileOutputStream(cachedImageTMP)
            val buffer = ByteArray(1024)
            var bytesRead = inputStream.read(buffer)
            while (bytesRead != -1) {
                outputStream.write(buffer, 0, bytesRead)
                fetchedByteCount += bytesRead
                bytesRead = inputStream.read(buffer)
            }
            // Closing before the rename puts the whole file on disk; setting the stream to null
            // keeps the finally block from closing it again.
            outputStream.close(); outputStream = null
            if (!cachedImageTMP.renameTo(File(RssReader.getImageCachePath(item, viewStyle)))) throw IOException("Can't rename '${cachedImageTMP.absolutePath}' to '${RssReader.getImageCachePath(item, viewStyle)}'")
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
            if (MyLog.DEBUG) {
                val seconds = (SystemClock.currentThreadTimeMillis() - now).toDouble() / 1000.0
                val kbytes = fetchedByteCount.toDouble() / 1000.0
                MyLog.v("downloadImage($item): fetched '$fetchedUrl' ${"%.3f".format(seconds)} sec, ${"%.3f".format(kbytes)} kbytes")
            }
        } catch (e: IOException) {
            MyLog.e("downloadImage($item) $fetchedUrl", e)
            throw e
        } catch (e: Exception) {
            MyLog.e("downloadImage($item) $fetchedUrl", e, true)
            throw IOException(e)
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
            try {
                outputStream?.close()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * A single LiveData shared by every getYoutubeItems call, so each call posts into the same
     * object.
     */
    private val youtubeItems: MutableLiveData<YoutubeItems> by lazy { MutableLiveData<YoutubeItems>() }
    /**
     * Starts a background thread and returns at once. A cached list for the language is posted
     * first. If the list is fetched from url instead, a response with an error field, or any other
     * failure, is logged and no new value is posted.
     */
    fun getYoutubeItems(url: String): LiveData<YoutubeItems> {
        Thread {
            // Captured once, so the file name and the language tag on posted items match even if
            // language changes during the fetch.
            val lang = language
            val videosFilepath = RssReader.getCacheDirPath() + File.separator + Constants.getMainVideosFile(lang)
            val videosFile = File(videosFilepath)
            if (videosFile.exists()) {
                youtubeItems.postValue(gson.fromJson<YoutubeItems>(videosFile.readText(), object : TypeToken<YoutubeItems>() {}.type).apply { language = lang })
                // The cached list is posted first. A file younger than one hour skips the network.
                if (System.currentTimeMillis() - videosFile.lastModified() < Constants.VIDEO_CACHE_TIMEOUT) return@Thread
            }
            var reader: BufferedReader? = null
            try {
                val call =
                    okHttpClient.newCall(Request.Builder().url(url).build())
                val response = call.execute()
                val body = response.body!!
                reader = BufferedReader(InputStreamReader(body.byteStream()))
                val json = reader.readText()
                val items = gson.fromJson<YoutubeItems>(json, object : TypeToken<YoutubeItems>() {}.type)
                items.language = lang
                if (items.error != null) throw Exception(items.error!!.message)
                youtubeItems.postValue(items)
                // The raw JSON text is cached, and an empty list leaves the previous file in
                // place.
                if (items.items!!.isNotEmpty()) videosFile.writeText(json)
            } catch (e: Throwable) {
                MyLog.e("Error while get videos from $url", e, true)
            } finally {
                reader?.close()
            }
        }.start()
        return youtubeItems
    }

    /**
     * On a background thread, passes any cached page to callback, then downloads home_url and
     * builds a reduced page from the head, the body tag with a heading, and the aside. The page is
     * cached and passed to callback again. callback can therefore run twice, and it runs on that
     * background thread.
     */
    fun getLatestFeatures(context: Context, callback: (lang: String, html: String?, Throwable?) -> Unit) {
        // Read before the thread starts, so the language at call time is the one used.
        val lang = language
        Thread {
            val pageFilepath = RssReader.getCacheDirPath() + File.separator + Constants.getLatestFeaturesFile(lang)
            val pageFile = File(pageFilepath)
            if (pageFile.exists()) callback(lang, pageFile.readText(), null)
            val url = context.getString(R.string.home_url)
            var reader: BufferedReader? = null
            try {
                val call =
                    okHttpClient.newCall(Request.Builder().url(url).build())
                val response = call.execute()
                val body = response.body!!
                reader = BufferedReader(InputStreamReader(body.byteStream()), 256)
                val html = reader.readText()
                val sb = StringBuilder()

                // The markers are put back around what substring returns; a null result raises an
                // exception that reaches callback with html null.
                html.substring("<", "</head>")?.let { sb.append("<$it</head>") } ?: throw Exception("header not found")
                html.substring("<body", ">")?.let {
                    sb.append("""<body$it><h2 style="margin:11px;margin-bottom:14.5px;">""").append(context.getString(R.string.latest_features)).append("</h2>")
                } ?: throw Exception("body not found")

                // the aside is cut before the promo banners block that precedes the last "twitter"
                var aside = html.substring("<aside", "</aside>")
                if(aside!=null) {
                    val twitterIndex = aside.lastIndexOf("twitter")
                    if(twitterIndex != -1) {
                        // The backward search starts at the last "twitter", so the cut removes the
                        // promo div and everything after it, provided that div begins before that
                        // point.
                        val promoIndex = aside.lastIndexOf("<div id=\"block-views-bottom-promo-banners-block",twitterIndex)
                        if(promoIndex != -1) aside = aside.substring(0,promoIndex)
                    }
                }
                aside?.let { sb.append("<aside$it</aside>") } ?: throw Exception("aside not found")
                val out = sb.toString()
                // The cache is written only after all three parts were found, so a failed parse
                // keeps the previous page.
                pageFile.writeText(out)
                callback(lang, out, null)
            } catch (e: Throwable) {
                MyLog.e("Error while get latest features from $url", e)
                callback(lang, null, e)
            } finally {
                reader?.close()
            }
        }.start()
    }

    companion object {
        lateinit var instance: NewsProvider
            private set
        @JvmStatic
        var language = "en"
        /**
         * Changes http to https; then, if the URL has cropped.jpg preceded by a "/image" segment,
         * everything from that segment on is replaced. Example: .../files/image640x360cropped.jpg
         * with viewStyle 0 gives .../files/image1170x530cropped.jpg; any other viewStyle gives
         * image100x100cropped.jpg. Without both markers, only the scheme changes.
         */
        fun getImageCroppedUrl(_url: String, viewStyle: Int): String {
            var url = _url.replace("http://", "https://")
            val index = url.lastIndexOf("cropped.jpg").let { if (it == -1) return url else it }
            url.lastIndexOf("/image", index).let { if (it == -1) return url else url = url.substring(0, it) }
            return when {
                viewStyle == 0 -> "${url}/image1170x530cropped.jpg"
                else -> "${url}/image100x100cropped.jpg"
            }
        }
    }
}
