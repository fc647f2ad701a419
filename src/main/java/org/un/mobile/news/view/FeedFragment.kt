/*
 * Shows one RSS feed in a swipe-to-refresh list. The feed URL and type are read from the
 * fragment's arguments on each use, so once onEvent rewrites the URL, every later read sees the
 * new one, including the stale-result check in load. onCreateView builds the list, registers for
 * view-style changes and starts the first load, and onDestroyView drops that registration.
 * EventLoadFeed events arrive only between onStart and onStop.
 */
package org.un.mobile.news.view

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.un.mobile.news.FullscreenActivity
import org.un.mobile.news.NewsProvider
import org.un.mobile.news.R
import org.un.mobile.news.UNFirebaseMessagingService
import org.un.mobile.news.databinding.TopicsBinding
import org.un.mobile.news.model.repository.Status
import org.un.mobile.news.util.observeWhile
import org.un.mobile.news.view.util.EventLoadFeed
import org.un.mobile.news.view.util.autoCleared
import org.un.mobile.news.view.util.changeVisibility

/**
 * One feed in a list: the top stories (MAIN, with the video and latest-features rows), a topic
 * (NORMAL) or the bookmarks (BOOKMARKS, always in big rows, which carry the remove button).
 */
class FeedFragment : Fragment() {

    enum class FeedType { NORMAL, MAIN, BOOKMARKS }

    private var binding by autoCleared<TopicsBinding>()
    private var adapter by autoCleared<RssFeedAdapter>()

    private val url get() = requireArguments().getString(URL_ARGUMENT, "")
    /**
     * A missing type means NORMAL; a stored name must match a FeedType constant, which create
     * ensures by writing type.name.
     */
    private val type get() = FeedType.valueOf(requireArguments().getString(TYPE_ARGUMENT, FeedType.NORMAL.name))

    private val preferences get() = requireContext().getSharedPreferences("FullscreenActivity", Context.MODE_PRIVATE)

    /**
     * The activity stores the view-style button's choice as "topicViewStyle"; the rows follow it
     * at once.
     */
    private val viewStyleListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "topicViewStyle") applyViewStyle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = TopicsBinding.inflate(inflater, container, false)
        // applyViewStyle below writes to the adapter, so the adapter has to exist first.
        adapter = if (type == FeedType.MAIN) MainFeedAdapter() else RssFeedAdapter()
        adapter.setRemoveBookmarkCallback { item -> (activity as? FullscreenActivity)?.removeBookmark(item) }
        applyViewStyle()
        binding.topicsView.layoutManager = LinearLayoutManager(inflater.context)
        binding.topicsView.adapter = adapter
        binding.swipeLayout.setColorSchemeResources(R.color.un_color, R.color.un_color, R.color.un_color)
        binding.swipeLayout.setOnRefreshListener { load() }
        // SharedPreferences keeps only a weak reference to its listeners, which is why the
        // listener is held in a field of the fragment.
        preferences.registerOnSharedPreferenceChangeListener(viewStyleListener)
        load()
        return binding.root
    }

    override fun onDestroyView() {
        preferences.unregisterOnSharedPreferenceChangeListener(viewStyleListener)
        super.onDestroyView()
    }

    private fun applyViewStyle() {
        // Bookmarks always take index 0; other feeds take the activity's topicViewStyle, or 1 when
        // the host is not FullscreenActivity. The value is an index into ViewStyle.values(), so 1
        // picks the second constant.
        val style = if (type == FeedType.BOOKMARKS) 0 else (activity as? FullscreenActivity)?.topicViewStyle ?: 1
        adapter.setViewStyle(RssFeedAdapter.Companion.ViewStyle.values()[style])
    }

    /**
     * A list that already shows items asks only for what came since; the bookmarks file is read
     * whole, so that removed items go.
     */
    private fun load() {
        val activity = activity as? FullscreenActivity
        activity?.refreshLayout = binding.swipeLayout
        FullscreenActivity.startProgressBar(0)
        binding.swipeLayout.isRefreshing = true
        // Captured so that the callback can tell whether onEvent moved the fragment to another URL
        // while this read was running.
        val feedUrl = url
        val reader = if (type == FeedType.BOOKMARKS) NewsProvider.instance.readFeed(feedUrl)
            else NewsProvider.instance.readFeed(feedUrl, adapter.items)
        // The callback answers true for a LOADING resource and false in every other case.
        reader.observeWhile(viewLifecycleOwner) { resource ->
            // A topic left meanwhile: its items are not shown.
            if (feedUrl != url) return@observeWhile false
            val items = resource.data ?: listOf()
            // While LOADING, an empty interim result leaves the shown rows alone and a non-empty
            // one replaces them. A finished result replaces them even when empty, so a feed that
            // comes back with nothing clears the list.
            if (items.isNotEmpty() || resource.status != Status.LOADING) adapter.items = items
            if (resource.status == Status.LOADING) return@observeWhile true
            binding.swipeLayout.isRefreshing = false
            FullscreenActivity.stopProgressBar(0)
            binding.emptyContentView.changeVisibility(items.isEmpty())
            val message = if (resource.status == Status.ERROR) getString(R.string.no_internet) else getString(R.string.empty_feed)
            binding.emptyContentMessage.text = message
            // With items on screen the empty view stays hidden, so the error reaches the user
            // through the activity instead.
            if (resource.status == Status.ERROR && items.isNotEmpty()) FullscreenActivity.notifyUser(message)
            // Saves the first item's id under the feed URL; an empty result saves nothing.
            items.firstOrNull()?.let { UNFirebaseMessagingService.saveTopId(requireContext(), feedUrl, it.id) }
            false
        }
    }

    /**
     * A topic feed also follows the activity to another topic: going from one topic to another
     * keeps page 0 and only asks for the new topic's feed.
     */
    @Subscribe
    fun onEvent(event: EventLoadFeed) {
        if (view == null) return
        if (event.url != url) {
            val topics = (activity as? FullscreenActivity)?.topicInternetUrls ?: return
            // Only a NORMAL feed switches, and only to a URL that is one of the activity's topics
            // and is not the bookmarks feed.
            if (type != FeedType.NORMAL || event.url == NewsProvider.instance.bookmarks?.url || event.url !in topics) return
            // Rewriting the argument changes url for every later read, including the check inside
            // an older load's callback.
            requireArguments().putString(URL_ARGUMENT, event.url)
            // Clearing the rows makes load pass an empty list, so the new topic's feed is read
            // whole rather than only what came since.
            adapter.items = listOf()
        }
        load()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    companion object {
        const val URL_ARGUMENT = "url"
        const val TYPE_ARGUMENT = "type"

        fun create(url: String, type: FeedType) = FeedFragment().apply {
            arguments = Bundle().apply {
                putString(URL_ARGUMENT, url)
                putString(TYPE_ARGUMENT, type.name)
            }
        }
    }
}
