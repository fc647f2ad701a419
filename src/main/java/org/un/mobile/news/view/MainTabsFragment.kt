/*
 * Hosts a three-page ViewPager whose page titles and page fragments are both chosen by Tab
 * ordinal. The pager is held through a weak reference so that EventBus handlers can switch the
 * current page or tear the pager down. The fragment is registered on the default bus only between
 * onStart and onStop, so it receives no events while stopped. A language-change event clears the
 * adapter and then removes the fragment itself.
 */
package org.un.mobile.news.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.un.mobile.news.NewsProvider
import org.un.mobile.news.R
import org.un.mobile.news.view.util.EventChangeLanguage
import org.un.mobile.news.view.util.EventSwitchTab

class MainTabsFragment : Fragment() {
    /**
     * If get() returns null because the view is gone, both event handlers do nothing.
     */
    private var tabs: WeakReference<ViewPager>? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            bundle: Bundle?
    ): View? {
        val viewPager = inflater.inflate(R.layout.fragment_tabs, container, false) as ViewPager
        // Pages are created through childFragmentManager, so this fragment owns them.
        viewPager.adapter = object : FragmentStatePagerAdapter(this.childFragmentManager) {
            override fun getPageTitle(position: Int): CharSequence? {
                // Position maps to Tab by ordinal, so a position past the last entry would throw.
                return when (MainTabsFragment.Tab.values()[position]) {
                    Tab.MAIN -> activity?.getString(R.string.top_stories)
                    Tab.LIVE -> activity?.getString(R.string.live)
                    Tab.BOOKMARKS -> activity?.getString(R.string.bookmarks)
                }
            }
            override fun getCount(): Int {
                // This count must match the number of Tab entries.
                return 3
            }

            override fun getItem(position: Int): Fragment {
                return when (MainTabsFragment.Tab.values()[position]) {
                    // The container captured in onCreateView supplies the context when pages are
                    // built later. If it is null, the URL falls back to an empty string.
                    Tab.MAIN -> FeedFragment.create(container?.context?.getString(R.string.top_stories_url) ?: "", FeedFragment.FeedType.MAIN)
                    MainTabsFragment.Tab.LIVE -> WebFragment().apply {
                        arguments = Bundle().apply {
                            // WebFragment reads its page address from the "url" argument.
                            putString("url", container?.context?.getString(R.string.live_url))
                        }
                    }
                    MainTabsFragment.Tab.BOOKMARKS -> FeedFragment.create(NewsProvider.instance.bookmarks?.url ?: "", FeedFragment.FeedType.BOOKMARKS)
                }
            }

        }
        tabs = WeakReference(viewPager)
        return viewPager
    }

    /**
     * Declaration order sets the page order and the index that EventSwitchTab selects.
     */
    enum class Tab {
        MAIN,
        LIVE,
        BOOKMARKS
    }

    @Subscribe
    fun onEvent(event: EventSwitchTab) {
        tabs?.get()?.currentItem = event.tab.ordinal
    }

    @Subscribe
    fun onEvent(event: EventChangeLanguage) {
        // Clearing the adapter first detaches the pages before the fragment is removed.
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        tabs?.get()?.adapter = null
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }


    override fun onStart() {
        super.onStart()
        // This registration is paired with the unregister in onStop.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
}
