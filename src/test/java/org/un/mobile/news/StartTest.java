/*
 * Launches the main activity through AppHost and checks its start: the toolbar, the drawer groups,
 * the tab titles and the top-story list. It also covers first and later starts, a start while
 * another instance holds the shared assets lock, and an upgrade from an old versionCode that
 * migrates preferences and deletes old files. TOP_STORIES is the list expected after loading in
 * every case.
 */
package org.un.mobile.news;

import android.content.SharedPreferences;
import android.widget.ExpandableListAdapter;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.un.mobile.news.view.MainFeedAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {
    /**
     * These are the titles the main list must show, in this order, once top stories load.
     */
    private static final List<String> TOP_STORIES = Arrays.asList(
            "Hospitals struggle as winter storms cut power",
            "Heatwaves put millions of workers at risk",
            "Refugee children return to school in record numbers",
            "Food prices ease for third month running",
            "Glaciers shrinking faster than expected, report finds",
            "New vaccine drive reaches remote communities",
            "Security Council calls for calm as talks resume");

    private static SharedPreferences preferences() {
        return application().getSharedPreferences("FullscreenActivity", MODE_PRIVATE);
    }

    @Test
    public void startShowsToolbarDrawerAndTopStoriesTabs() {
        FullscreenActivity activity = launch();
        // The title view found from the activity is the one inside app_bar, so the toolbar sits in
        // the app bar.
        assertEquals(activity.findViewById(R.id.title), activity.findViewById(R.id.app_bar).findViewById(R.id.title));
        ExpandableListAdapter drawer = activity.menuFragment.getExpandableListAdapter();
        List<String> entries = new ArrayList<>();
        // Groups whose title is null show up as null entries; they sit between the sections.
        for (int i = 0; i < drawer.getGroupCount(); i++) entries.add(((MenuItem) drawer.getGroup(i)).title);
        assertEquals(Arrays.asList("UN News", "Top stories", "Topics", "Regions", "Audio", "Coronavirus", "International observances", "UN Web TV",
                null, "Bookmarks", null, "العربية", "中文", "English", "Français", "Русский", "Español", "Português", "Kiswahili", "हिन्दी",
                null, "About"), entries);
        ViewPager tabs = activity.findViewById(R.id.tabs);
        assertEquals("Top stories", tabs.getAdapter().getPageTitle(0));
        assertEquals("Live", tabs.getAdapter().getPageTitle(1));
        assertEquals("Bookmarks", tabs.getAdapter().getPageTitle(2));
        assertEquals(TOP_STORIES, titles(activity, MainFeedAdapter.class));
    }

    @Test
    public void firstStartShowsHelpWhileTopStoriesLoadBehind() {
        FullscreenActivity activity = launch();
        // The first start moves the pager to page 1 with the help URL, while topic 0 stays current
        // and its list loads behind it.
        idleUntil(() -> activity.pager.getCurrentItem() == 1);
        assertEquals(activity.getString(R.string.help_url), activity.page2url);
        assertEquals("Help", ((Toolbar) activity.findViewById(R.id.title)).getTitle());
        assertEquals(0, activity.currentTopic);
        assertEquals(TOP_STORIES, titles(activity, MainFeedAdapter.class));
    }

    @Test
    public void laterStartOpensTopStories() {
        FullscreenActivity first = launch();
        idleUntil(() -> first.pager.getCurrentItem() == 1);
        // Once a first launch has run and been destroyed, the next launch stays on page 0 with the
        // app's own title.
        controller(first).pause().stop().destroy();
        FullscreenActivity activity = launch();
        idle();
        assertEquals(0, activity.pager.getCurrentItem());
        assertEquals("UN News", ((Toolbar) activity.findViewById(R.id.title)).getTitle());
        assertEquals(TOP_STORIES, titles(activity, MainFeedAdapter.class));
    }

    @Test
    public void menuPreparedBeforeTheDrawerIsReadDoesNotStopTheStart() {
        FullscreenActivity first = launch();
        ActivityController<FullscreenActivity> second = Robolectric.buildActivity(FullscreenActivity.class);
        // The two share their assets: while they are held, the drawer's thread waits to read the topics.
        synchronized (first.getAssets()) {
            second.setup();
            idleFor(100);
            assertNotNull(second.get().favMenuItem);
            assertNull(second.get().topicInternetUrls);
        }
        // After the lock is released, the start completes: the pager adapter is set and
        // currentTopic leaves -1.
        idleUntil(() -> second.get().pagerAdapter != null && second.get().currentTopic != -1);
        second.pause().stop().destroy();
    }

    @Test
    public void upgradeFromBefore187MovesTheTopicDropsTheBookmarksIndexAndClearsTheCache() throws Exception {
        // versionCode 150 with an int "topic" sets up an older install. After launch, the int is
        // replaced by "topic_url" holding topic 2's URL, versionCode becomes 231, bookmarks.idx
        // and the file in the last external cache dir are deleted, and topic 0 is shown.
        preferences().edit().putInt("versionCode", 150).putInt("topic", 2).commit();
        File index = new File(application().getFilesDir(), "bookmarks.idx");
        assertTrue(index.createNewFile());
        File[] caches = application().getExternalCacheDirs();
        File cached = new File(caches[caches.length - 1], "old.xml");
        assertTrue(cached.createNewFile());
        FullscreenActivity activity = launch();
        assertFalse(preferences().contains("topic"));
        assertEquals(activity.topicInternetUrls[2], preferences().getString("topic_url", null));
        assertEquals(231, preferences().getInt("versionCode", 0));
        assertFalse(index.exists());
        assertFalse(cached.exists());
        assertEquals(0, activity.currentTopic);
        assertEquals(TOP_STORIES, titles(activity, MainFeedAdapter.class));
    }
}
