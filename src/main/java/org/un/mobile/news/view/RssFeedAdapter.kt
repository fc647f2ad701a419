/*
 * Shows RSS items in a RecyclerView, choosing a layout per row and binding each row's title, date,
 * image and click handlers. Row 0 always uses the first-story layout; other rows use the big or
 * small layout chosen by the view style. Assigning items or changing the style redraws every row,
 * and stable ids come from each item's id. The image comes from a cropped remote URL for image
 * enclosures or from a local cache file. When neither exists, the row shows a placeholder, the
 * image is downloaded in the background, and the refresh is posted to the attached RecyclerView.
 * Clicks go out as EventBus events, while bookmark removal goes to a settable callback.
 */
package org.un.mobile.news.view

import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.un.mobile.news.NewsProvider
import org.un.mobile.news.R
import org.un.mobile.news.view.util.EventOpenItem
import org.un.mobile.news.view.util.EventOpenLink
import org.un.rss.RssItem
import org.un.rss.RssReader

open class RssFeedAdapter : RecyclerView.Adapter<RssFeedAdapter.ViewHolder>() {

    protected var inflater: LayoutInflater? = null

    /**
     * Receives the row's item when its remove-bookmark button is tapped; while null, those taps do
     * nothing.
     */
    private var removeBookmarkCallback: ((RssItem) -> Unit)? = null

    fun setRemoveBookmarkCallback(callback: (RssItem) -> Unit) {
        removeBookmarkCallback = callback
    }

    var items: List<RssItem> = listOf()
        set(value) {
            // The whole list is replaced and every row rebound, since notifyDataSetChanged
            // computes no per-row difference.
            field = value
            notifyDataSetChanged()
        }

    private var viewStyle: ViewStyle = ViewStyle.small

    fun setViewStyle(viewStyle: ViewStyle) {
        this.viewStyle = viewStyle
        notifyDataSetChanged()
    }

    init {
        // Stable ids depend on getItemId, which converts each item's id to Long.
        setHasStableIds(true)
    }

    protected var recyclerView: RecyclerView? = null
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so a background image download can post its row refresh to the UI thread; it stays
        // null until attachment, and refreshes are skipped while it is null.
        this.recyclerView = recyclerView
    }

    override fun getItemId(position: Int): Long {
        return items[position].id.toLong()
    }

    override fun getItemCount(): Int = items.size

    /** The row of items[index]; a subclass with extra rows shifts it. */
    protected open fun getRowPosition(index: Int): Int = index

    protected open fun instantiateViewHolder(itemView: View, viewType: Int): ViewHolder
        = ViewHolder(itemView)

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (inflater == null)
            inflater = LayoutInflater.from(parent.context)

        // viewType is the layout resource id returned by getItemViewType, so it is inflated as-is.
        val v = inflater!!.inflate(viewType, parent, false)
        return instantiateViewHolder(v, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: List<Any>) {
        holder.bind(position, payloads)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemViewType(position: Int): Int {
        // The first row gets the first-story layout whatever the view style is.
        if (position == 0)
            return R.layout.rss_item_first_story

        return when (viewStyle) {
            ViewStyle.big -> R.layout.rss_item_big
            else -> R.layout.rss_item_small
        }
    }

    /**
     * These placeholders are also set directly as the image when no image source exists.
     */
    private val requestOptionsBig: RequestOptions by lazy {RequestOptions().placeholder(R.drawable.topic_full_stub)}
    private val requestOptionsSmall: RequestOptions by lazy {RequestOptions().placeholder(R.drawable.topic_compact_stub) }


    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        open fun bind(position: Int, payloads: List<Any>? = null) {
            val item = items[position]

            val requestOptions: RequestOptions
            val viewStyle: ViewStyle

            // itemViewType holds the layout id, and first-story rows are treated like big rows for
            // date, placeholder and image size.
            when (itemViewType) {
                R.layout.rss_item_big, R.layout.rss_item_first_story -> {
                    itemView.findViewById<TextView>(R.id.date_textview).apply {
                        text = item.feed.viewDayFormat.format(item.pubDate)
                    }
                    requestOptions = requestOptionsBig
                    viewStyle = ViewStyle.big

                    // findViewById returns null in layouts without this button, and the block is
                    // then skipped.
                    itemView.findViewById<AppCompatImageView>(R.id.removeBookmarkButton)?.apply {
                        visibility = if(item.feed.isBookmarks) View.VISIBLE else View.GONE
                        setOnClickListener{removeBookmarkCallback?.invoke(item)}
                    }
                    itemView.findViewById<Group>(R.id.alert_group)?.apply {
                        // The alert is shown only outside the bookmarks feed, the reverse of the
                        // remove button.
                        visibility = if (item.feed.isBookmarks) View.GONE else View.VISIBLE
                        itemView.findViewById<TextView>(R.id.alert_textview).setOnClickListener {EventBus.getDefault().post(EventOpenLink(itemView.context.getString(R.string.corona_link), itemView.context.getString(R.string.corona_title)))}
                    }
                }
                else -> {
                    requestOptions = requestOptionsSmall
                    viewStyle = ViewStyle.small
                }
            }

            itemView.findViewById<TextView>(R.id.title_textview).apply {text = item.title}

            // Image enclosures are loaded remotely; otherwise the locally cached image is used if present
            val enclosure = item.enclosure
            val imgUri: String? = if (enclosure != null && enclosure.isImage) {
                // viewStyle.ordinal (big is 0, small is 1) selects the image size variant.
                NewsProvider.getImageCroppedUrl(enclosure.url, viewStyle.ordinal)
            } else {
                val imgPath = RssReader.getImageCachePath(item, viewStyle.ordinal)
                // A missing cache file gives null, which sends the row to the placeholder and
                // download branch.
                if (!File(imgPath).exists()) null else imgPath
            }

            if (imgUri != null) {
                Glide.with(itemView.context).load(imgUri)
                    .apply(requestOptions)
                    .into(itemView.findViewById<AppCompatImageView>(R.id.image_imageview))
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.image_imageview).apply {setImageResource(requestOptions.placeholderId)}

                // Download the image in the background and refresh the row once it is cached
                val failImgFile = File(RssReader.getNoImageCachePath(item))
                // An existing no-image marker file for the item means no download is started.
                if (!failImgFile.exists())
                    // Runs on a background thread, and any Throwable is swallowed, so a failed
                    // download leaves the placeholder in place.
                    AsyncTask.execute {try {
                        NewsProvider.instance.downloadImage(item, viewStyle.ordinal)

                        // The item is looked up again in the current list, so if items was
                        // replaced without it, indexOf gives -1 and no refresh happens.
                        // getRowPosition maps the index for subclasses with extra rows, and the
                        // rebind then finds the cached file.
                        items.indexOf(item).let {
                            if (it != -1) {
                                recyclerView?.post {
                                    notifyItemChanged(getRowPosition(it))
                                }
                            }
                        }

                    } catch (_: Throwable) {}}
            }

            // Tapping anywhere on the row posts EventOpenItem for this item.
            itemView.setOnClickListener {EventBus.getDefault().post(EventOpenItem(item))}
        }
    }


    companion object {
        /**
         * The declaration order fixes the ordinals passed to the image URL and cache path
         * functions.
         */
        enum class ViewStyle {big, small}
    }

}
