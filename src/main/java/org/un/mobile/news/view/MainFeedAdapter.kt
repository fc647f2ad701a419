/*
 * Extends the RSS feed list with two extra rows: a swipeable video carousel at VIDEO_ITEM_POSITION
 * and a web view of latest features as the last row, shown only when the feed has items. Row
 * positions are converted to and from the base adapter's item indices by getSuperPosition and
 * getRowPosition, so feed items after the carousel sit one row lower. Both extra rows fill
 * themselves lazily. A bind without data asks NewsProvider for it, the answer arrives through a
 * callback or LiveData observer, and a posted notifyItemChanged rebinds the row with that data.
 * Answers for a language other than the current NewsProvider.language are dropped.
 */
package org.un.mobile.news.view

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import org.greenrobot.eventbus.EventBus
import org.un.mobile.news.NewsProvider
import org.un.mobile.news.R
import org.un.mobile.news.model.YoutubeItems
import org.un.mobile.news.view.util.Analytics
import org.un.mobile.news.view.util.EventOpenLink
import org.un.mobile.news.view.util.SlidesPagerAdapter
import org.un.mobile.news.view.util.ViewPagerWithIndicator

class MainFeedAdapter : RssFeedAdapter() {

    /**
     * Holds the last video list received; bind checks its language again before use, so a list for
     * an older language is kept but not shown.
     */
    var video: YoutubeItems? = null

    /**
     * A single lazily created observer, so the remove-then-observeForever pair in
     * VideoViewHolder.bind keeps it registered at most once on that LiveData.
     */
    private val videosObserver: Observer<YoutubeItems> by lazy {
        Observer<YoutubeItems> { items ->
            // check that we have a response for the selected language
            if (items.language == NewsProvider.language) {
                video = items
                // Refresh the video row
                recyclerView?.also {
                    // Posted rather than called directly, because observeForever hands an
                    // already-set value to the observer at once, which would otherwise notify the
                    // adapter from inside the bind that registered it.
                    it.post {
                        notifyItemChanged(VIDEO_ITEM_POSITION)
                    }
                }
            }
        }
    }

    /**
     * The two extra rows get fixed IDs at the top of the Long range; feed rows take the base
     * adapter's ID for their shifted index.
     */
    override fun getItemId(position: Int): Long {
        return when (position) {
            VIDEO_ITEM_POSITION -> Long.MAX_VALUE
            itemCount - 1 -> Long.MAX_VALUE - 1
            else -> super.getItemId(getSuperPosition(position))
        }
    }

    // Two extra rows: the video carousel at VIDEO_ITEM_POSITION and the latest features at the end
    override fun getItemCount(): Int = super.getItemCount().also { count ->
        if (count > 0) {
            // This return leaves getItemCount itself, so 10 feed items give 12 rows, while an
            // empty feed stays at 0 with neither extra row.
            return count + 2
        }
    }

    override fun instantiateViewHolder(
        itemView: View,
        viewType: Int
    ): ViewHolder = when (viewType) {
        R.layout.rss_item_video -> VideoViewHolder(itemView)
        R.layout.rss_item_webview -> LatestFeaturesViewHolder(itemView)
        else -> super.instantiateViewHolder(itemView, viewType)
    }

    /**
     * The two extra rows are tested before the big-item range so they win if a short list puts one
     * of them there.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == VIDEO_ITEM_POSITION -> R.layout.rss_item_video
            position == itemCount - 1 -> R.layout.rss_item_webview
            // The big layout range is tested on row positions, not on shifted feed indices.
            position in BIG_ITEM_POSITION_START..BIG_ITEM_POSITION_END -> R.layout.rss_item_big
            else -> super.getItemViewType(position)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: List<Any>) {
        // The extra rows receive a shifted index too: with 10 feed items the last row, position
        // 11, binds index 10, past the feed, but neither extra holder reads its index.
        holder.bind(getSuperPosition(position), payloads)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getSuperPosition(position))
    }

    /**
     * Rows before the carousel keep their index; the carousel row and every row after it lose one,
     * so the row just after the carousel maps to index VIDEO_ITEM_POSITION.
     */
    private fun getSuperPosition(position: Int): Int = position - if (position < VIDEO_ITEM_POSITION) 0 else 1

    /** The inverse of getSuperPosition: every item after the first sits one row lower. */
    override fun getRowPosition(index: Int): Int = index + if (index < VIDEO_ITEM_POSITION) 0 else 1

    inner class VideoViewHolder(itemView: View) : ViewHolder(itemView) {

        override fun bind(position: Int, payloads: List<Any>?) {

            // A list fetched for a previous language counts as missing.
            val videos = video?.takeIf { it.language == NewsProvider.language }

            if (videos == null) {
                itemView.findViewById<CardView>(R.id.layout_component_card).also {
                    it.visibility = View.GONE
                }
                // Fetches the list for the video_url resource; the observer stores the answer and
                // rebinds this row, which then takes the else branch.
                NewsProvider.instance.getYoutubeItems(itemView.context.getString(R.string.video_url))
                    .also { live ->
                        live.removeObserver(videosObserver)
                        live.observeForever(videosObserver)
                    }
            } else {

                // If the list has null items, bind returns here and leaves the row as it was.
                val slides: List<SlidesPagerAdapter.Companion.Slide> =
                    videos.items?.map {
                        SlidesPagerAdapter.Companion.Slide(
                            it.snippet.title,
                            it.snippet.thumbnails.high.url
                        )
                    }
                        ?: return

                itemView.findViewById<CardView>(R.id.layout_component_card).also {
                    it.visibility = View.VISIBLE
                }

                val adapterViewPager = itemView.findViewById<ViewPagerWithIndicator>(R.id.layout_component_view_pager).getAdapter()

                // Rebinds reuse the pager's existing adapter so only the slides change; the
                // adapter and its click handler are built only on the first fill.
                if(adapterViewPager is SlidesPagerAdapter) {
                    adapterViewPager.setSlides(slides)
                }
                else {
                    itemView.findViewById<ViewPagerWithIndicator>(R.id.layout_component_view_pager)
                        .also { viewPager ->
                            viewPager.setAdapterWithCenteredIndicator(
                                SlidesPagerAdapter(slides) { position ->
                                    val video = videos.items[position]
                                    // The click handler builds the watch URL from the clicked
                                    // item's video ID, logs it as a view_item event, and opens it
                                    // through ACTION_VIEW with autoplay=1 appended.
                                    val itemId = "https://www.youtube.com/watch?v=" + video.snippet.resourceId.videoId
                                    Analytics.log("view_item", mapOf(
                                            "item_id" to itemId,
                                            "item_name" to video.snippet.title,
                                            "content_type" to "video"))

                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$itemId&autoplay=1"))
                                    ContextCompat.startActivity(
                                        inflater!!.context,
                                        intent,
                                        intent.extras
                                    )
                                })
                            viewPager.enableRotation()
                        }
                }


            }
        }

        init {
            val click = View.OnClickListener {
                // Both links jump to the last row, the latest features, placing it at the top;
                // nothing scrolls unless the layout manager is a LinearLayoutManager.
                recyclerView?.layoutManager?.also {
                    (it as? LinearLayoutManager)?.scrollToPositionWithOffset(
                        itemCount - 1,
                        0
                    )
                }
            }
            itemView.findViewById<AppCompatTextView>(R.id.latest_features_link).setOnClickListener(click)
            itemView.findViewById<AppCompatTextView>(R.id.latest_features_link2).setOnClickListener(click)
        }
    }

    /**
     * Rebind payload for the last row: the page HTML or error text, plus a hash tag that
     * identifies that content.
     */
    class LatestFeatures(val html: String, val tag: Int)

    inner class LatestFeaturesViewHolder(itemView: View) : ViewHolder(itemView) {

        /**
         * A bind without a LatestFeatures payload starts a fetch, whose result comes back as such
         * a payload.
         */
        override fun bind(position: Int, payloads: List<Any>?) {

            (payloads?.getOrNull(0) as? LatestFeatures)?.also { payload ->

                if (itemView.findViewById<WebView>(R.id.webView).tag == payload.tag) return

                // A matching tag means the web view already shows this content, so the early
                // return above skips reloading it.
                itemView.findViewById<WebView>(R.id.webView).tag = payload.tag

                // Each new content gets a fresh client, so its scrolled flag allows the scroll
                // into view once per load.
                itemView.findViewById<WebView>(R.id.webView).webViewClient = object: WebViewClient(){
                    var scrolled = false

                    init {
                        itemView.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
                        // Exposes this client to page scripts as MyApp; only resize is callable
                        // from them, as it alone carries @JavascriptInterface.
                        itemView.findViewById<WebView>(R.id.webView).addJavascriptInterface(this, "MyApp")
                        itemView.findViewById<WebView>(R.id.webView).webChromeClient = object: WebChromeClient(){
                            override fun onProgressChanged(view: WebView, newProgress: Int) {
                                // On every progress step past 0 the page reports its body height
                                // back through MyApp.resize, so the view keeps growing as content
                                // loads.
                                if(newProgress > 0){
                                    itemView.findViewById<WebView>(R.id.webView)
                                        .loadUrl("javascript:MyApp.resize(document.body.getBoundingClientRect().height)")
                                }
                            }
                        }
                    }

                    @JavascriptInterface
                    fun resize(height: Float) {
                        // Script calls arrive off the main thread, so the layout change is posted
                        // to the RecyclerView.
                        recyclerView?.also { recyclerView ->
                            recyclerView.post {
                                // Converts CSS pixels to device pixels; for example, 500 at
                                // density 2.0 gives 1000.
                                val newHeight = (height * itemView.resources.displayMetrics.density).toInt()
                                if(itemView.findViewById<WebView>(R.id.webView).layoutParams.height != newHeight) {
                                    itemView.findViewById<WebView>(R.id.webView).layoutParams =
                                        FrameLayout.LayoutParams(
                                            itemView.layoutParams.width,
                                            newHeight
                                        )
                                    // The first height change hides the spinner and scrolls the
                                    // list so the row's top ends 100 px below the list's top.
                                    if(!scrolled) {
                                        itemView.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                                        scrolled = true
                                        itemView.post {
                                            this@MainFeedAdapter.recyclerView?.smoothScrollBy(0, itemView.top - 100)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        url?.also { EventBus.getDefault().post(EventOpenLink(it)) }
                        // Returning true stops the web view from navigating; the link goes to
                        // EventOpenLink subscribers instead.
                        return true
                    }
                }


                itemView.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                // Relative links and resources in the HTML resolve against the home_url base.
                itemView.findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
                    itemView.context.getString(R.string.home_url),
                    payload.html,
                    "text/html",
                    "UTF-8",
                    null
                )


            } ?: return NewsProvider.instance.getLatestFeatures(itemView.context) { lang, html, error ->
                if(lang != NewsProvider.language) return@getLatestFeatures
                // On an error its message becomes the content; with neither HTML nor error, an
                // empty page is loaded.
                val text = html ?: (error?.localizedMessage ?: "")
                // The tag mixes text and language, so identical HTML for another language still
                // reloads.
                val tag = (text + lang).hashCode()
                recyclerView?.also { recyclerView ->
                    recyclerView.post {
                        // Rebinds the last row with the payload, which takes the branch above and
                        // loads the page.
                        notifyItemChanged(itemCount - 1, LatestFeatures(text, tag
                        ))
                    }
                }
            }

        }
    }
}
