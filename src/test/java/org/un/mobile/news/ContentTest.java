/*
 * Robolectric tests that launch FullscreenActivity through AppHost and check the content page, the
 * drawer entries, bookmarks, sharing and the back key. The WebView renders nothing here, so the
 * helpers call the app's WebView client and chrome client by hand in the order a page load would:
 * page start, progress 100, page finish. The bookmark tests also build separate Bookmarks objects
 * over temporary directories and wait on their sync callbacks while the main looper idles.
 */
package org.un.mobile.news;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.un.mobile.news.view.MainFeedAdapter;
import org.un.mobile.news.view.util.EventOpenItem;
import org.un.rss.RssItem;
import org.un.rss.RssReader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The content page, drawer entries, bookmarks, share and the back key. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest extends AppHost {

    /** The page as the renderer reports it to the app's clients. */
    private static WebView page(String url, String originalUrl, String title) {
        // Overrides the three getters the app's clients read, so a callback can be handed a page
        // with any URL and title without loading it.
        return new WebView(application()) {
            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public String getOriginalUrl() {
                return originalUrl;
            }

            @Override
            public String getTitle() {
                return title;
            }
        };
    }

    /**
     * Does the renderer's part for the page that the content page's WebView was asked to load: a
     * new page goes into the WebView's history, a page gone back to is there already.
     */
    private static void render(String title) {
        // The WebView's current URL goes into the shadow's history first, so a later back press
        // has an entry to return to.
        shadowOf(FullpageWebClient.self.wv).pushEntryToHistory(FullpageWebClient.self.wv.getUrl());
        renderBack(title);
    }

    private static void renderBack(String title) {
        String url = FullpageWebClient.self.wv.getUrl();
        WebView shown = page(url, url, title);
        // Start, full progress, finish and then an idle, so that any work these callbacks post
        // runs before the test checks.
        FullpageWebClient.self.onPageStarted(shown, shown.getUrl(), null);
        shadowOf(FullpageWebClient.self.wv).getWebChromeClient().onProgressChanged(shown, 100);
        FullpageWebClient.self.onPageFinished(shown, shown.getUrl());
        idle();
    }

    /** The blank page that every opening starts with, then the page itself. */
    private static void open(String title) {
        // Runs the work that goToItem or the posted event queued, so the WebView has been told
        // what to load before the blank page is reported.
        idle();
        FullpageWebClient.self.onPageStarted(FullpageWebClient.self.wv, "about:blank", null);
        FullpageWebClient.self.onPageFinished(FullpageWebClient.self.wv, "about:blank");
        // A null title stops after the blank page, for tests that need only the URL the WebView
        // was asked to load.
        if (title != null) render(title);
    }

    private static String title(FullscreenActivity activity) {
        // String.valueOf turns a missing toolbar title into the text null instead of throwing.
        return String.valueOf(((Toolbar) activity.findViewById(R.id.title)).getTitle());
    }

    private static boolean back(FullscreenActivity activity) {
        // Calls onKeyDown directly; its return value says whether the activity took the key.
        boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        return handled;
    }

    private static List<RssItem> topStories(FullscreenActivity activity) {
        // Waits until the top stories show items, then presses back once before reading them; the
        // result of that back press is not checked.
        titles(activity, MainFeedAdapter.class);
        back(activity);
        return list(activity, MainFeedAdapter.class).getItems();
    }

    @Test
    public void rowOpensTheContentPageWithItsOwnHistoryTitlesAndProgress() throws Exception {
        FullscreenActivity activity = launch();
        List<RssItem> items = topStories(activity);
        // Posting EventOpenItem on the default EventBus moves the pager to page 1 and shows the
        // item's title at once.
        EventBus.getDefault().post(new EventOpenItem(items.get(0)));
        idle();
        assertEquals(1, activity.pager.getCurrentItem());
        assertEquals(items.get(0).getTitle(), title(activity));
        // The refresh spinner stays on from opening until the page finishes loading.
        assertTrue(activity.refreshLayout2.isRefreshing());
        open("UN News - Another headline");
        // The toolbar keeps the item's title while the first page is shown, whatever title that
        // page reports.
        assertEquals(items.get(0).getTitle(), title(activity));
        assertFalse(activity.refreshLayout2.isRefreshing());

        FullpageWebClient.self.wv.loadUrl(items.get(1).getLink());
        // A page reached by following a link takes its title from the page, with the leading "UN
        // News - " dropped.
        render("UN News - " + items.get(1).getTitle());
        assertEquals(items.get(1).getTitle(), title(activity));
        assertTrue(back(activity));
        renderBack("UN News - " + items.get(0).getTitle());
        // Going back restores the earlier article's URL and title, and the pager stays on page 1.
        assertEquals(items.get(0).getLink(), activity.page2url);
        assertEquals(items.get(0).getTitle(), title(activity));
        assertEquals(1, activity.pager.getCurrentItem());
        // The toolbar's home button returns the pager to page 0.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertEquals(0, activity.pager.getCurrentItem());

        activity.goToPage("Page", "https://news.un.org/en/story/2026/12/1165403");
        open("UN News - Chinese page");
        // The title comes in while the language is Chinese; after switching back to English, the
        // toolbar is expected to still show it unchanged.
        NewsProvider.setLanguage("zh");
        FullpageWebClient.self.wv.loadUrl("https://news.un.org/zh/story/2026/12/1");
        render("联合国新闻 - 标题");
        NewsProvider.setLanguage("en");
        assertEquals("联合国新闻 - 标题", title(activity));

        String pdf = "https://news.un.org/files/report.pdf";
        // The client takes over a PDF link and loads it behind the PDF viewer prefix instead.
        assertTrue(FullpageWebClient.self.shouldOverrideUrlLoading(FullpageWebClient.self.wv, pdf));
        assertEquals(FullpageWebClient.PDF_VIEWER + pdf, shadowOf(FullpageWebClient.self.wv).getLastLoadedUrl());

        // SwipeRefreshLayout has no public way to fire its listener, so the test reads the private
        // field and calls it, as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.refreshLayout2)).onRefresh();
        // One pull reloads the WebView exactly once.
        assertEquals(1, shadowOf(FullpageWebClient.self.wv).getReloadInvocations());

        String url = shadowOf(FullpageWebClient.self.wv).getLastLoadedUrl();
        // An error reported for the shown URL tells the user through a toast that there is no
        // connection.
        FullpageWebClient.self.onReceivedError(page(url, url, ""), -2, "net::ERR_INTERNET_DISCONNECTED", url);
        idle();
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    private static View drawerRow(FullscreenActivity activity, int group) {
        // A null convertView makes the adapter build a fresh row.
        return activity.menuFragment.getExpandableListAdapter().getGroupView(group, false, null, activity.menuFragment);
    }

    @Test
    public void drawerEntriesOpenOutsideInTheCalendarAppOrInTheContentPage() {
        FullscreenActivity activity = launch();
        topStories(activity);
        MenuAdapter drawer = (MenuAdapter) activity.menuFragment.getExpandableListAdapter();
        // Group positions follow the drawer's order; group 7 opens its address outside the app.
        drawer.onGroupClick(activity.menuFragment, null, 7, 7);
        Intent web = shadowOf(application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://webtv.un.org/", web.getDataString());

        // With the calendar app missing, group 6 opens its store page. Once a launcher activity
        // for that package exists, the same entry starts the app instead.
        drawer.onGroupClick(activity.menuFragment, null, 6, 6);
        assertEquals("market://details?id=org.un.mobile.calendar", shadowOf(application()).getNextStartedActivity().getDataString());
        ComponentName calendar = new ComponentName("org.un.mobile.calendar", "org.un.mobile.calendar.Main");
        shadowOf(application().getPackageManager()).addActivityIfNotPresent(calendar);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application().getPackageManager()).addIntentFilterForActivity(calendar, launcher);
        drawer.onGroupClick(activity.menuFragment, null, 6, 6);
        assertEquals("org.un.mobile.calendar", shadowOf(application()).getNextStartedActivity().getComponent().getPackageName());

        // Group 5 and the last group open inside the content page, and the last one is titled
        // About.
        drawer.onGroupClick(activity.menuFragment, null, 5, 5);
        idle();
        assertEquals(1, activity.pager.getCurrentItem());
        assertEquals("https://news.un.org/en/events/coronavirus", activity.page2url);
        drawer.onGroupClick(activity.menuFragment, null, drawer.getGroupCount() - 1, 0);
        idle();
        assertEquals(activity.getString(R.string.about_url), activity.page2url);
        assertEquals("About", title(activity));

        FullpageWebClient.WebAppInterface help = new FullpageWebClient.WebAppInterface();
        // A known string name gives its text; an unknown name comes back as the name itself.
        assertEquals("Help", help.getResourceString("help_title"));
        assertEquals("no_such_string", help.getResourceString("no_such_string"));

        ImageView banner = drawerRow(activity, 0).findViewById(R.id.headerImage);
        assertEquals(R.drawable.logo_header_2, shadowOf(banner.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.menu_item_sub_alert, shadowOf(drawerRow(activity, 5).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.menu_item, shadowOf(drawerRow(activity, 7).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.menu_item_sub, shadowOf(drawerRow(activity, 2).getBackground()).getCreatedFromResId());
        // Row 5's view, reused for group 2, must not keep its own text colour: group 2's title is
        // black.
        View recycledAlertRow = drawer.getGroupView(2, false, drawerRow(activity, 5), activity.menuFragment);
        assertEquals(Color.BLACK, ((TextView) recycledAlertRow.findViewById(R.id.title)).getCurrentTextColor());
        ImageView icon = drawerRow(activity, 1).findViewById(R.id.image);
        assertEquals(R.drawable.ic_menu_news, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ImageView begin = drawerRow(activity, 2).findViewById(R.id.beginIcon);
        assertEquals(View.VISIBLE, begin.getVisibility());
        assertEquals(R.drawable.ic_begin_news, shadowOf(begin.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bookmarkButtonAddsAndRemovesTheArticle() throws Exception {
        FullscreenActivity activity = launch();
        idle();
        // With no article open, the favourites button adds nothing.
        shadowOf(activity).clickMenuItem(R.id.favorites);
        assertEquals(R.drawable.ic_bookmark_white, shadowOf(activity.favMenuItem.getIcon()).getCreatedFromResId());
        assertEquals(0, activity.newsProvider.getBookmarks().size());

        RssItem item = topStories(activity).get(2);
        activity.goToItem(item);
        open("UN News - " + item.getTitle());
        shadowOf(activity).clickMenuItem(R.id.favorites);
        idle();
        assertEquals(activity.getString(R.string.new_bookmark), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_bookmark_white, shadowOf(activity.favMenuItem.getIcon()).getCreatedFromResId());
        // Waits for the write to finish and for the bookmarks entry's icon to turn to the black
        // filled one.
        idleUntil(() -> !activity.newsProvider.getBookmarks().isSyncNeeded() && activity.bookmarks.icon == R.drawable.ic_bookmark_black);
        File files = application().getFilesDir();
        assertTrue(new String(Files.readAllBytes(new File(files, "bookmarks.xml").toPath()), "UTF-8").contains(item.getLink()));
        // One bookmark makes an 8-byte index; removing it below leaves the index empty.
        assertEquals(8, new File(files, "bookmarks.idx").length());

        shadowOf(activity).clickMenuItem(R.id.favorites);
        idle();
        assertEquals(activity.getString(R.string.remove_bookmark), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_bookmark_outline_white, shadowOf(activity.favMenuItem.getIcon()).getCreatedFromResId());
        idleUntil(() -> !activity.newsProvider.getBookmarks().isSyncNeeded() && activity.bookmarks.icon == R.drawable.ic_bookmark_outline_black);
        assertFalse(new String(Files.readAllBytes(new File(files, "bookmarks.xml").toPath()), "UTF-8").contains(item.getLink()));
        assertEquals(0, new File(files, "bookmarks.idx").length());
    }

    private static Bookmarks synced(File dir) {
        Bookmarks bookmarks = new Bookmarks(new RssReader(application().getCacheDir()), dir);
        // A one-element array lets the lambda store its result. The marker exception means no
        // answer yet, and the callback overwrites it with null on success or with the error.
        Exception[] result = {new Exception("running")};
        bookmarks.sync(e -> result[0] = e);
        idleUntil(() -> result[0] == null || !"running".equals(result[0].getMessage()));
        assertEquals(null, result[0]);
        return bookmarks;
    }

    /** Bookmarks in dir holding the item, its files written. */
    private static Bookmarks saved(File dir, RssItem item) {
        Bookmarks bookmarks = synced(dir);
        bookmarks.add(item);
        bookmarks.sync(e -> { });
        // Done once the index holds one entry's eight bytes.
        idleUntil(() -> new File(dir, "bookmarks.idx").length() == 8);
        return bookmarks;
    }

    @Test
    public void bookmarksAreReadBackFromTheIndexOrTheXmlAndOpenFromTheirArchive() throws Exception {
        File dir = Files.createTempDirectory("bookmarks").toFile();
        FullscreenActivity activity = launch();
        RssItem item = topStories(activity).get(1);
        item.setEnclosure(new RssItem.Enclosure("https://assets.host.example/sample.png?w=770&h=420", "image/png", 0));
        saved(dir, item);
        assertTrue(synced(dir).contains(item.getId()));
        // With the index gone, the bookmarks are read from the XML, and the index is written
        // again.
        assertTrue(new File(dir, "bookmarks.idx").delete());
        assertTrue(synced(dir).contains(item.getId()));
        assertEquals(8, new File(dir, "bookmarks.idx").length());

        File archive = new File(activity.newsProvider.getBookmarks().getWebArchiveFileName(item));
        // An empty file is enough: when the item's archive exists, opening the item loads the
        // archive's file URL instead of the article link.
        assertTrue(archive.createNewFile());
        activity.goToItem(item);
        open(null);
        assertEquals(archive.toURI().toURL().toString(), shadowOf(FullpageWebClient.self.wv).getLastLoadedUrl());
    }

    @Test
    public void syncsAskedForWhileTheBookmarksLoadAreAllAnswered() throws Exception {
        File dir = Files.createTempDirectory("bookmarks").toFile();
        FullscreenActivity activity = launch();
        saved(dir, topStories(activity).get(1));

        Bookmarks bookmarks = new Bookmarks(new RssReader(application().getCacheDir()), dir);
        AtomicInteger answered = new AtomicInteger();
        // Held, so that the index is still loading while all three ask.
        synchronized (bookmarks) {
            for (int i = 0; i < 3; i++) bookmarks.sync(e -> answered.incrementAndGet());
        }
        idleUntil(() -> answered.get() == 3);
    }

    @Test
    public void aFailedWriteKeepsTheBookmarksFileAndThePendingArticle() throws Exception {
        File dir = Files.createTempDirectory("bookmarks").toFile();
        FullscreenActivity activity = launch();
        List<RssItem> items = topStories(activity);
        Bookmarks bookmarks = saved(dir, items.get(1));

        // Every write to /dev/full fails for lack of space, so a write through the dot-prefixed
        // name in dir fails.
        Files.createSymbolicLink(new File(dir, ".bookmarks.xml").toPath(), Paths.get("/dev/full"));
        bookmarks.add(items.get(2));
        Object[] result = {"running"};
        bookmarks.sync(e -> result[0] = e);
        // Compares by reference with the same string literal, which stays the same interned object
        // until the callback replaces it.
        idleUntil(() -> result[0] != "running");
        assertTrue(result[0] instanceof IOException);
        // The failed write must leave bookmarks.xml a regular file that still holds the earlier
        // article, and the added article must still need a sync.
        assertFalse(Files.isSymbolicLink(new File(dir, "bookmarks.xml").toPath()));
        assertTrue(new String(Files.readAllBytes(new File(dir, "bookmarks.xml").toPath()), "UTF-8").contains(items.get(1).getLink()));
        assertTrue(bookmarks.isSyncNeeded());
    }

    @Test
    public void shareSendsTheArticleOrOnTheHelpPageTheAppsAddress() {
        FullscreenActivity activity = launch();
        idle();
        // Right after launch, share goes through a chooser and sends Help and the app's address,
        // joined by CRLF.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent help = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Help\r\n" + activity.getString(R.string.app_url), help.getStringExtra(Intent.EXTRA_TEXT));

        RssItem item = topStories(activity).get(0);
        activity.goToItem(item);
        open("UN News - " + item.getTitle());
        // On an article, share sends a SEND intent with the title as the subject and the title and
        // link as the text.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent article = shadowOf(application()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, article.getAction());
        assertEquals(item.getTitle(), article.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(item.getTitle() + "\r\n" + item.getLink(), article.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backWalksHistoryListDrawerTopStoriesThenLeavesTheAppRunning() {
        FullscreenActivity activity = launch();
        List<RssItem> items = topStories(activity);
        activity.goToItem(items.get(0));
        open("UN News - " + items.get(0).getTitle());
        FullpageWebClient.self.wv.loadUrl(items.get(1).getLink());
        render("UN News - " + items.get(1).getTitle());
        assertTrue(back(activity));
        assertEquals(items.get(0).getLink(), activity.page2url);
        renderBack("UN News - " + items.get(0).getTitle());
        // Back on the first page of the history leaves the content page for page 0.
        assertTrue(back(activity));
        assertEquals(0, activity.pager.getCurrentItem());

        // The drawer opens without animation, but the back press closes it with one, which the
        // loop runs forward in 16 ms frames, 640 ms in all.
        activity.mDrawerLayout.openDrawer(GravityCompat.START, false);
        assertTrue(back(activity));
        for (int frame = 0; frame < 40; frame++) {
            idleFor(16);
            activity.mDrawerLayout.computeScroll();
        }
        assertFalse(activity.mDrawerLayout.isDrawerOpen(GravityCompat.START));

        // From another topic, back returns to topic 0 and its title.
        activity.goToTopic(1);
        idle();
        assertTrue(back(activity));
        assertEquals(0, activity.currentTopic);
        assertEquals("UN News", title(activity));

        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Back on top stories with nothing else open sends the task to the background and leaves
        // the activity running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(up);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
