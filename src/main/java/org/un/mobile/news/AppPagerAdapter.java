/*
 * Supplies the two pages of a fragment pager. Page 0 is either a topic feed or the main tabs,
 * depending on FullscreenActivity.context.currentTopic, and page 1 is an AppFragment. Each
 * fragment gets a "page" argument, which getItemPosition reads to honour invalidate requests.
 * getItemId ties page 0 to the current topic, and static arrays expose per-page views and progress
 * flags to other classes.
 */
package org.un.mobile.news;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.un.mobile.news.view.FeedFragment;
import org.un.mobile.news.view.MainTabsFragment;

public class AppPagerAdapter extends FragmentPagerAdapter {

    /**
     * Sets the size of every per-page array; positions index these arrays directly.
     */
    private static final int PAGES_COUNT = 2;

    public static final boolean[] progress = new boolean[PAGES_COUNT];
    public static final View[] views = new View[PAGES_COUNT];

    /**
     * Per-page flags that invalidate sets and getItemPosition consumes once.
     */
    private final boolean[] invalid = new boolean[PAGES_COUNT];


    public static ImageView emptyContentImage;
    public static View emptyContentView;
    public static TextView emptyContentMessage;


    /**
     * Resets both progress flags, which are static and would otherwise carry over from an earlier
     * adapter.
     */
    public AppPagerAdapter(FragmentManager fm, boolean isSources) {
        super(fm);
        AppPagerAdapter.progress[0] = false;
        AppPagerAdapter.progress[1] = false;
    }


    @Override
    public Fragment getItem(int position)
    {

        // creating a new fragment
        Fragment fragment = null;

        Bundle args = new Bundle();

        if (position == 0)
        {
            // Topic 0 selects the main tabs; a positive topic loads that topic's URL from
            // topicInternetUrls as a feed.
            if (FullscreenActivity.context.currentTopic > 0)
            {
                String url = FullscreenActivity.context.topicInternetUrls[FullscreenActivity.context.currentTopic];
                fragment = FeedFragment.Companion.create(url, FeedFragment.FeedType.NORMAL);
                Bundle bundle = fragment.getArguments();
                // Copies the feed's own arguments into args so they survive the setArguments call
                // below, which replaces them.
                args.putAll(bundle);
            }
            else
            {
                fragment = new MainTabsFragment();
            }
        }
        else
        {
            fragment = new AppFragment();
        }

        args.putInt("page", position);
        fragment.setArguments(args);

        return fragment;
    }






    @Override
    public int getItemPosition(Object object)
    {
        Bundle args = ((Fragment)object).getArguments();

        if (args==null)
        {
            return super.getItemPosition(object);
        }

        int position = args.getInt("page");
        // After invalidate(0), the first lookup for page 0 returns POSITION_NONE so the pager
        // recreates it, and the reset flag lets later lookups keep the fragment.
        if (invalid[position])
        {
            invalid[position] = false;
            return POSITION_NONE;
        }
        else
        {
            return super.getItemPosition(object);
        }
    }


    @Override
    public long getItemId(int position)
    {
        if (position == 0)
        {
            // FragmentPagerAdapter builds fragment tags from this id, so each topic gets its own
            // page-0 fragment instead of reusing the old one.
            return FullscreenActivity.context.currentTopic;
        }
        // Page 1 gets a fixed id, so its fragment is reused across topic changes.
        return Long.MAX_VALUE;
    }


    public void invalidate(int position)
    {
        invalid[position] = true;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return PAGES_COUNT;
    }
}
