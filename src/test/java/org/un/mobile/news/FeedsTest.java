package org.un.mobile.news;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.un.mobile.news.view.MainFeedAdapter;
import org.un.mobile.news.view.RssFeedAdapter;
import org.un.mobile.news.view.util.EventLoadFeed;
import org.un.rss.RssItem;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Topic feeds, their rows and refreshes, and the bookmarks list. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest extends AppHost {

    /**
     * String.valueOf turns a missing toolbar title into the text "null" instead of throwing, so a
     * wrong title shows up as a failed equality check.
     */
    private static String title(FullscreenActivity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.title)).getTitle());
    }

    /**
     * Only views under the pager are searched, and the first one of the given type with that id
     * wins; with no match the AssertionError names the id so the failing lookup is clear.
     */
    private static <T extends View> T shown(FullscreenActivity activity, int id, Class<T> type) {
        for (T view : findAll(activity.pager, type)) if (view.getId() == id) return view;
        throw new AssertionError("no view " + id);
    }

    /**
     * The private listener field is read by reflection and called directly, which runs the app's
     * refresh handler without simulating a drag gesture; getDeclaredField throws
     * NoSuchFieldException if SwipeRefreshLayout has no field under that name.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * A negative child index means a click on the group header itself, otherwise on that child;
     * the position is passed again as the id argument, and idle lets the resulting feed or page
     * work run before the caller asserts.
     */
    private static void clickDrawer(FullscreenActivity activity, int group, int child) {
        MenuAdapter drawer = (MenuAdapter) activity.menuFragment.getExpandableListAdapter();
        if (child < 0) drawer.onGroupClick(activity.menuFragment, null, group, group);
        else drawer.onChildClick(activity.menuFragment, null, group, child, child);
        idle();
    }

    /** The row at that position as the list would show it. */
    private static View row(RssFeedAdapter adapter, int position) {
        // The holder is created with a throwaway FrameLayout parent and with the view type the
        // adapter reports for that position, so the layout inflated matches the one the list would
        // pick before binding fills it.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new android.widget.FrameLayout(application()), adapter.getItemViewType(position));
        adapter.bindViewHolder((RssFeedAdapter.ViewHolder) holder, position);
        return holder.itemView;
    }

    @Test
    public void topStoriesShowTheFirstStoryVideoBigRowsAndLatestFeatures() throws Exception {
        // Five older stories are added to the seven the site serves by default, which gives twelve
        // stories and enough rows to reach the big and trailing small layouts.
        for (int i = 1; i <= 5; i++) addRecord("old" + i, "Older story " + i, "2026-12-0" + i + "T08:00:00Z", "health");
        FullscreenActivity activity = launch();
        List<String> titles = titles(activity, MainFeedAdapter.class);
        assertEquals(12, titles.size());
        MainFeedAdapter adapter = list(activity, MainFeedAdapter.class);
        // Two rows are not stories, the video row at position 1 and the web row at the end, so
        // twelve stories make fourteen rows.
        assertEquals(14, adapter.getItemCount());
        // Expected order: the first story, the video row, five small rows, five big rows, one
        // small row, then the web row.
        int[] expected = {R.layout.rss_item_first_story, R.layout.rss_item_video, R.layout.rss_item_small, R.layout.rss_item_small,
                R.layout.rss_item_small, R.layout.rss_item_small, R.layout.rss_item_small, R.layout.rss_item_big, R.layout.rss_item_big,
                R.layout.rss_item_big, R.layout.rss_item_big, R.layout.rss_item_big, R.layout.rss_item_small, R.layout.rss_item_webview};
        for (int position = 0; position < expected.length; position++) assertEquals(expected[position], adapter.getItemViewType(position));
        // Because the video row sits at position 1, story index equals position minus one from
        // position 2 on: position 2 shows story 1 and position 12 shows story 11, the last one.
        assertEquals(titles.get(0), ((TextView) row(adapter, 0).findViewById(R.id.title_textview)).getText().toString());
        assertEquals(titles.get(1), ((TextView) row(adapter, 2).findViewById(R.id.title_textview)).getText().toString());
        assertEquals(titles.get(11), ((TextView) row(adapter, 12).findViewById(R.id.title_textview)).getText().toString());
    }

    @Test
    public void drawerTopicsOpenTheirFeedsAndBackOrHomeReturnToTopStories() {
        FullscreenActivity activity = launch();
        titles(activity, MainFeedAdapter.class);
        // Expanding group 3 while group 2 is open leaves group 2 collapsed, so only one drawer
        // group stays expanded at a time.
        activity.menuFragment.expandGroup(2);
        activity.menuFragment.expandGroup(3);
        assertFalse(activity.menuFragment.isGroupExpanded(2));
        assertTrue(activity.menuFragment.isGroupExpanded(3));
        activity.menuFragment.collapseGroup(3);
        assertFalse(activity.menuFragment.isGroupExpanded(3));

        clickDrawer(activity, 2, 0);
        assertEquals(Arrays.asList("Hospitals struggle as winter storms cut power", "New vaccine drive reaches remote communities"),
                titles(activity, RssFeedAdapter.class));
        assertEquals("Health", title(activity));
        clickDrawer(activity, 3, 0);
        // The previous topic's rows stay on screen until the new feed arrives, so the test waits
        // for the first title to change before comparing the whole list.
        idleUntil(() -> titles(activity, RssFeedAdapter.class).get(0).startsWith("Refugee"));
        assertEquals(Arrays.asList("Refugee children return to school in record numbers", "New vaccine drive reaches remote communities"),
                titles(activity, RssFeedAdapter.class));
        assertEquals("Africa", title(activity));

        // onKeyDown must report the back key as handled and put the seven top stories and the app
        // title back.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(7, titles(activity, MainFeedAdapter.class).size());
        assertEquals("UN News", title(activity));

        clickDrawer(activity, 2, 1);
        assertEquals("Climate Change", title(activity));
        // The toolbar's home item takes the same way back to top stories as the back key.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertEquals(7, titles(activity, MainFeedAdapter.class).size());
        assertEquals("UN News", title(activity));
    }

    @Test
    public void embeddedTopicIsNotReloadedOnComingBackToTheList() throws Exception {
        FullscreenActivity activity = launch();
        // Group 4 is clicked as a group, not a child, and opens a topic whose feed holds a single
        // podcast.
        clickDrawer(activity, 4, -1);
        List<String> titles = titles(activity, RssFeedAdapter.class);
        assertEquals(Arrays.asList("Podcast: the people keeping the peace"), titles);
        RssItem podcast = list(activity, RssFeedAdapter.class).getItems().get(0);
        activity.goToItem(podcast);
        idleUntil(() -> activity.pager.getCurrentItem() == 1);
        // takePaths is called here to drop the requests made so far, so the check after going home
        // looks only at what coming back asked for.
        site.takePaths();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idleFor(100);
        assertEquals(0, activity.pager.getCurrentItem());
        // Coming back from this topic's item must not request its feed again, unlike the Health
        // topic below, where returning home is expected to request that topic's feed.
        assertFalse(site.takePaths().toString().contains("audio-product"));

        clickDrawer(activity, 2, 0);
        titles(activity, RssFeedAdapter.class);
        activity.goToPage("Story", "https://news.un.org/en/story/2026/12/1165402");
        idleUntil(() -> activity.pager.getCurrentItem() == 1);
        site.takePaths();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        awaitRequest("topic/health");
    }

    @Test
    public void pullEventAndResumeReloadWithNewStoriesOnTop() throws Exception {
        FullscreenActivity activity = launch();
        assertEquals(7, titles(activity, MainFeedAdapter.class).size());
        SwipeRefreshLayout swipe = shown(activity, R.id.swipeLayout, SwipeRefreshLayout.class);

        // Each step adds a story newer than all others, so the list grows from seven to eight,
        // nine and ten rows with the newest always first.
        addRecord("new1", "First new story", "2026-12-17T10:00:00Z", "health");
        pull(swipe);
        // The refresh indicator must be on while the reload runs and off once the new rows are in.
        assertTrue(swipe.isRefreshing());
        idleUntil(() -> titles(activity, MainFeedAdapter.class).size() == 8);
        assertEquals("First new story", titles(activity, MainFeedAdapter.class).get(0));
        assertFalse(swipe.isRefreshing());

        addRecord("new2", "Second new story", "2026-12-17T11:00:00Z", "health");
        // Posting the load event with the top-stories URL on the default EventBus is the second
        // way to trigger a reload.
        EventBus.getDefault().post(new EventLoadFeed(activity.getString(R.string.top_stories_url)));
        idleUntil(() -> titles(activity, MainFeedAdapter.class).size() == 9);
        assertEquals("Second new story", titles(activity, MainFeedAdapter.class).get(0));

        addRecord("new3", "Third new story", "2026-12-17T12:00:00Z", "health");
        controller(activity).pause();
        // Waiting one second longer than the obsolescence timeout while paused makes the resume
        // count as stale, which is the third way to reload.
        idleFor(FullscreenActivity.FEED_OBSOLESCENCE_TIMEOUT + 1000);
        controller(activity).resume();
        idleUntil(() -> titles(activity, MainFeedAdapter.class).size() == 10);
        assertEquals(Arrays.asList("Third new story", "Second new story", "First new story", "Hospitals struggle as winter storms cut power"),
                titles(activity, MainFeedAdapter.class).subList(0, 4));
    }

    @Test
    public void failingSiteKeepsTheRowsAndSaysSoAndAnEmptyFeedShowsTheEmptyView() throws Exception {
        FullscreenActivity activity = launch();
        assertEquals(7, titles(activity, MainFeedAdapter.class).size());
        site.stop();
        try {
            pull(shown(activity, R.id.swipeLayout, SwipeRefreshLayout.class));
            // With the site stopped, a pull must end in the no-internet toast while the seven rows
            // stay and the empty view stays gone.
            idleUntil(() -> activity.getString(R.string.no_internet).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(7, titles(activity, MainFeedAdapter.class).size());
            assertEquals(View.GONE, shown(activity, R.id.swipeLayout, View.class).getRootView().findViewById(R.id.emptyContentView).getVisibility());
        } finally {
            site = new org.un.mobile.news.stub.StandInSite(records).start();
        }
        // An empty temporary directory as the record source makes the Health feed come back with
        // no stories, which must show the empty-feed message.
        File empty = Files.createTempDirectory("empty").toFile();
        site.setRecords(empty);
        clickDrawer(activity, 2, 0);
        idleUntil(() -> findAll(activity.pager, TextView.class).stream().anyMatch(t -> t.getId() == R.id.emptyContentMessage));
        assertEquals(activity.getString(R.string.empty_feed), shown(activity, R.id.emptyContentMessage, TextView.class).getText().toString());
    }

    @Test
    public void backToTopButtonShowsAfterScrollingDownAndReturnsToTheTop() throws Exception {
        for (int i = 1; i <= 5; i++) addRecord("old" + i, "Older story " + i, "2026-12-0" + i + "T08:00:00Z", "health");
        FullscreenActivity activity = launch();
        titles(activity, MainFeedAdapter.class);
        RecyclerView list = shown(activity, R.id.topicsView, RecyclerView.class);
        // Twelve stories give fourteen rows, so scrolling to row 12 moves well below the top.
        list.scrollToPosition(12);
        idle();
        // setScrollState is private, so it is called by reflection to report a drag followed by
        // idle, as a real swipe would; the button is expected to show once that sequence ends.
        Method state = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        state.setAccessible(true);
        state.invoke(list, RecyclerView.SCROLL_STATE_DRAGGING);
        state.invoke(list, RecyclerView.SCROLL_STATE_IDLE);
        idle();
        FloatingActionButton button = shown(activity, R.id.back_to_top_button, FloatingActionButton.class);
        assertTrue(button.isOrWillBeShown());
        button.performClick();
        idle();
        // After the click the first visible row is 0 and the button is on its way out.
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(button.isOrWillBeHidden());
    }

    @Test
    public void viewStyleButtonFlipsTheRowsAndIsRemembered() {
        FullscreenActivity activity = launch();
        titles(activity, MainFeedAdapter.class);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Position 2 is the first plain story row below the video row, so its layout tells which
        // style is active: small before the toggle, big after it.
        assertEquals(R.layout.rss_item_small, list(activity, MainFeedAdapter.class).getItemViewType(2));
        assertEquals(R.drawable.ic_view_agenda_white, shadowOf(activity.fullCompactMenuItem.getIcon()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.topicViewStyle);
        assertEquals(R.layout.rss_item_big, list(activity, MainFeedAdapter.class).getItemViewType(2));
        assertEquals(R.drawable.ic_view_headline_white, shadowOf(activity.fullCompactMenuItem.getIcon()).getCreatedFromResId());
        // The activity is destroyed and a new one launched to check that the chosen style is kept
        // across starts.
        controller(activity).pause().stop().destroy();
        FullscreenActivity again = launch();
        titles(again, MainFeedAdapter.class);
        assertEquals(R.layout.rss_item_big, list(again, MainFeedAdapter.class).getItemViewType(2));
    }

    @Test
    public void bookmarksTabListsNewestFirstAndRemovesAnItem() throws Exception {
        FullscreenActivity activity = launch();
        titles(activity, MainFeedAdapter.class);
        List<RssItem> items = list(activity, MainFeedAdapter.class).getItems();
        Bookmarks bookmarks = activity.newsProvider.getBookmarks();
        // Story 3 is bookmarked before story 1, and the bookmarks list must show story 1 first,
        // the one added last.
        bookmarks.add(items.get(3));
        bookmarks.add(items.get(1));
        activity.checkBookmarksSyncState();
        // The test waits until the bookmarks report no pending sync before opening the tab.
        idleUntil(() -> !bookmarks.isSyncNeeded());

        clickDrawer(activity, activity.bookmarksPos, -1);
        // The bookmarks adapter may not exist yet right after the drawer click, so the wait checks
        // for it before counting its items.
        idleUntil(() -> list(activity, RssFeedAdapter.class) != null && list(activity, RssFeedAdapter.class).getItems().size() == 2);
        assertEquals(Arrays.asList(items.get(1).getTitle(), items.get(3).getTitle()), titles(activity, RssFeedAdapter.class));
        RssFeedAdapter shown = list(activity, RssFeedAdapter.class);
        assertEquals(View.VISIBLE, row(shown, 1).findViewById(R.id.removeBookmarkButton).getVisibility());

        // Removing row 0 drops story 1 and leaves story 3 both in the list and in the bookmarks
        // file on disk.
        row(shown, 0).findViewById(R.id.removeBookmarkButton).performClick();
        idleUntil(() -> list(activity, RssFeedAdapter.class).getItems().size() == 1);
        assertEquals(items.get(3).getTitle(), titles(activity, RssFeedAdapter.class).get(0));
        String xml = new String(Files.readAllBytes(new File(application().getFilesDir(), "bookmarks.xml").toPath()), "UTF-8");
        assertFalse(xml.contains(items.get(1).getLink()));
        assertTrue(xml.contains(items.get(3).getLink()));
        // The index file is expected to be 8 bytes long once one bookmark is left.
        assertEquals(8, new File(application().getFilesDir(), "bookmarks.idx").length());
    }
}
