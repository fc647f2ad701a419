/*
 * Robolectric tests for the parts of the top-stories list that are not plain story rows: the video
 * carousel, the latest-features web row and row images, along with the Live tab, the NewsProvider
 * caches for videos, the home page and images, and the HTTP client's DNS fallback. Some tests
 * drive the activity and read the rows the list has really attached through shownRow; others call
 * a fresh NewsProvider directly and inspect the files it leaves in the RssReader cache directory.
 * item builds bare RssItems for those direct calls.
 */
package org.un.mobile.news;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.un.mobile.news.model.YoutubeItems;
import org.un.mobile.news.view.MainFeedAdapter;
import org.un.mobile.news.view.util.CirclePageIndicator;
import org.un.mobile.news.view.util.ViewPagerWithIndicator;
import org.un.rss.RssItem;
import org.un.rss.RssReader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video row, the latest-features row, row images and the Live tab. */
@RunWith(RobolectricTestRunner.class)
public class MainRowsTest extends AppHost {

    private static View shownRow(FullscreenActivity activity, int position) {
        RecyclerView list = listView(activity, MainFeedAdapter.class);
        // A new list, or a row above that grows (the video card once its list comes), can push the
        // row out again before it is looked up, so the scroll is asked for until the row is there.
        idleUntil(() -> {
            if (list.findViewHolderForAdapterPosition(position) != null) return true;
            list.scrollToPosition(position);
            return false;
        });
        // The attached holder's view is returned rather than a freshly bound copy, so the caller
        // sees what the list actually drew.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void videoRowShowsSlidesThatTurnByThemselvesAndOpenTheVideo() {
        FullscreenActivity activity = launch();
        titles(activity, MainFeedAdapter.class);
        idleUntil(() -> shownRow(activity, 1).findViewById(R.id.layout_component_card).getVisibility() == View.VISIBLE);
        // Each bind made before the list came started a load of its own, and each answer rebuilds the row.
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> Arrays.toString(thread.getStackTrace()).contains("getYoutubeItems")));
        idle();
        ViewPagerWithIndicator carousel = shownRow(activity, 1).findViewById(R.id.layout_component_view_pager);
        ViewPager pages = carousel.findViewById(R.id.layout_view_pager_with_indicator_pager);
        CirclePageIndicator indicator = carousel.findViewById(R.id.layout_view_pager_with_indicator_secondary_indicator);
        // Three videos give three slides and three indicator dots.
        assertEquals(3, carousel.getAdapter().getCount());
        assertEquals(3, indicator.getPageCount());
        idle();
        TextView title = pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.layout_main_view_pager_item_title);
        assertEquals("Heatwaves put millions of workers at risk", title.getText().toString());

        // The carousel starts on slide 0 and turns by itself after one rotate period.
        assertEquals(0, pages.getCurrentItem());
        idleFor(Constants.VIDEO_AUTO_ROTATE_PERIOD);
        assertEquals(1, pages.getCurrentItem());
        assertEquals(1, indicator.getCurrentPage());
        idleFor(3000);
        // A touch-down 3000 ms into the next wait restarts the timer: 3500 ms after the touch the
        // slide is still 1, and 3000 ms after that it has turned to 2.
        carousel.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idleFor(3500);
        assertEquals(1, pages.getCurrentItem());
        idleFor(3000);
        assertEquals(2, pages.getCurrentItem());
        idleFor(Constants.VIDEO_AUTO_ROTATE_PERIOD);
        // From the last of the three slides the next turn wraps to slide 0.
        assertEquals(0, pages.getCurrentItem());

        for (int i = 0; i < pages.getChildCount(); i++) {
            View image = pages.getChildAt(i).findViewById(R.id.layout_main_view_pager_item_image);
            // performClick returns false when a slide's image has no click listener, so slides are
            // tried in turn until one opens a video.
            if (!image.performClick()) continue;
            Intent intent = shadowOf(application()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // The started intent must be a VIEW of a YouTube watch URL with autoplay for one of
            // the three listed videos.
            assertTrue(intent.getDataString().matches("https://www.youtube.com/watch\\?v=(h7i8j9k|d4e5f6g|v1a2b3c)&autoplay=1"));
            return;
        }
        throw new AssertionError("no slide to tap");
    }

    @Test
    public void videoListIsCachedForAnHourAndAnErrorReplyKeepsWhatWasShown() throws Exception {
        NewsProvider provider = new NewsProvider().init(application());
        String url = application().getString(R.string.video_url);
        List<YoutubeItems> values = new ArrayList<>();
        provider.getYoutubeItems(url).observeForever(values::add);
        idleUntil(() -> !values.isEmpty());
        // The first request must hit the English playlist and leave the video cache file behind.
        awaitRequest("UN-NEWS-EN");
        File cache = new File(RssReader.getCacheDirPath(), Constants.INSTANCE.getMainVideosFile("en"));
        idleUntil(cache::exists);

        provider.getYoutubeItems(url);
        idleUntil(() -> values.size() == 2);
        // The pause gives a background request time to reach the site before checking that the
        // second call made no playlist request while the cache was fresh.
        Thread.sleep(200);
        assertFalse(site.takePaths().toString().contains("playlistItems"));

        // Backdating the cache file past the cache timeout forces a new request, and asking for an
        // unknown playlist makes the site answer with an error.
        assertTrue(cache.setLastModified(System.currentTimeMillis() - Constants.VIDEO_CACHE_TIMEOUT - 1000));
        provider.getYoutubeItems(url.replace("UN-NEWS-EN", "UNKNOWN"));
        awaitRequest("UNKNOWN");
        Thread.sleep(200);
        idle();
        // After the error the last value still holds the three cached videos and the cache file
        // still holds the earlier answer.
        assertEquals(3, values.get(values.size() - 1).getItems().size());
        assertTrue(new String(Files.readAllBytes(cache.toPath()), "UTF-8").contains("h7i8j9k"));
    }

    @Test
    public void latestFeaturesRowShowsTheCutHomePageAndItsLinksOpenInTheContentPage() {
        FullscreenActivity activity = launch();
        titles(activity, MainFeedAdapter.class);
        int last = list(activity, MainFeedAdapter.class).getItemCount() - 1;
        // The link in the video row scrolls the list so the latest-features row, the last one, is
        // visible.
        shownRow(activity, 1).findViewById(R.id.latest_features_link).performClick();
        idle();
        RecyclerView list = listView(activity, MainFeedAdapter.class);
        assertEquals(last, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        idleUntil(() -> shadowOf((WebView) shownRow(activity, last).findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        WebView page = shownRow(activity, last).findViewById(R.id.webView);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The web row gets a trimmed home page: a full document whose front body keeps the latest
        // aside and its stories, with the promo banners and the main section removed.
        assertTrue(html.startsWith("<!DOCTYPE html>"));
        assertTrue(html.contains("<body class=\"front\"><h2"));
        assertTrue(html.contains("<aside class=\"latest\">"));
        assertTrue(html.contains("Hospitals struggle as winter storms cut power"));
        assertFalse(html.contains("promo-banners"));
        assertFalse(html.contains("<main>"));

        // A link tapped in that web row must open the content page, the pager's second page, with
        // that link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://news.un.org/en/story/2026/12/1165407");
        idleUntil(() -> activity.pager.getCurrentItem() == 1);
        assertEquals("https://news.un.org/en/story/2026/12/1165407", activity.page2url);
    }

    @Test
    public void aHomePageWithoutAsideLeavesTheCachedPage() throws Exception {
        NewsProvider provider = new NewsProvider().init(application());
        File cache = new File(RssReader.getCacheDirPath(), Constants.INSTANCE.getLatestFeaturesFile("en"));
        // The cache is seeded with known text, and the site is pointed at empty records so the
        // fresh home page has no latest aside.
        Files.write(cache.toPath(), "cached".getBytes("UTF-8"));
        site.setRecords(Files.createTempDirectory("empty").toFile());
        List<String> pages = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        // The callback is a Kotlin function type returning Unit, so the Java lambda has to return
        // Unit.INSTANCE.
        provider.getLatestFeatures(application(), (lang, html, error) -> {
            pages.add(html);
            if (error != null) errors.add(error);
            return kotlin.Unit.INSTANCE;
        });
        // The callback runs twice: first with the cached page, then with the failure, and the
        // cache file keeps its old content.
        idleUntil(() -> pages.size() == 2);
        assertEquals("cached", pages.get(0));
        assertEquals("aside not found", errors.get(0).getMessage());
        assertEquals("cached", new String(Files.readAllBytes(cache.toPath()), "UTF-8"));
    }

    @Test
    public void rowImagesComeInTheirSizesOrFromTheArticlePage() {
        FullscreenActivity activity = launch();
        titles(activity, MainFeedAdapter.class);
        List<RssItem> items = list(activity, MainFeedAdapter.class).getItems();
        // Story 3 has no enclosure, so its image must come from its article page, and it sits at
        // adapter position 4 because of the video row above.
        RssItem noEnclosure = items.get(3);
        assertEquals("Food prices ease for third month running", noEnclosure.getTitle());
        List<Integer> refreshed = new ArrayList<>();
        list(activity, MainFeedAdapter.class).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                refreshed.add(positionStart);
            }
        });
        shownRow(activity, 4);
        // Both image sizes are requested, along with the article page the image address is read
        // from.
        awaitRequest("image1170x530cropped.jpg", "image100x100cropped.jpg", "/en/story/2026/12/1165404");
        // Its row, below the video row, is refreshed once the image is cached.
        idleUntil(() -> refreshed.contains(4));
        assertTrue(new File(RssReader.getImageCachePath(noEnclosure, 1)).length() > 0);
    }

    @Test
    public void articlePagesGiveTheImageAndAPageWithoutOneLeavesTheNoImageMarker() throws Exception {
        NewsProvider provider = new NewsProvider().init(application());
        RssItem news = item("https://news.un.org/en/story/2026/12/1165404", null);
        provider.downloadImage(news, 0);
        // With no enclosure, the image is found through the article page, and size index 0 fetches
        // the large cropped file.
        assertTrue(new File(RssReader.getImageCachePath(news, 0)).length() > 0);
        assertTrue(site.takePaths().toString().contains("/image1170x530cropped.jpg"));

        // An audio item with an enclosure still gets its image for size index 1.
        RssItem audio = item("https://news.un.org/en/audio/2026/12/1165408", "audio/mpeg");
        provider.downloadImage(audio, 1);
        assertTrue(new File(RssReader.getImageCachePath(audio, 1)).length() > 0);

        addRecord("bare", "A story without a picture", "2026-12-01T08:00:00Z", "health");
        File record = new File(records, "bare.properties");
        // Removing the image line from the record's properties makes its article page come back
        // without a picture.
        Files.write(record.toPath(), new String(Files.readAllBytes(record.toPath()), "UTF-8").replace("image=sample.png", "").getBytes("UTF-8"));
        RssItem bare = item("https://news.un.org/en/story/2026/12/1165900", null);
        try {
            // A page without a picture must end in an IOException and leave the no-image marker
            // file for that item.
            provider.downloadImage(bare, 1);
            throw new AssertionError("no image expected");
        } catch (java.io.IOException expected) {
            assertTrue(new File(RssReader.getNoImageCachePath(bare)).exists());
        }
    }

    private static RssItem item(String link, String enclosureType) {
        RssItem item = new RssItem();
        item.setLink(link);
        // The enclosure URL is the link plus .mp3, with the given type and a length of 0.
        if (enclosureType != null) item.setEnclosure(new RssItem.Enclosure(link + ".mp3", enclosureType, 0));
        return item;
    }

    @Test
    public void rowWithTheNoImageMarkerTriesNoDownload() throws Exception {
        FullscreenActivity activity = launch();
        titles(activity, MainFeedAdapter.class);
        MainFeedAdapter adapter = list(activity, MainFeedAdapter.class);
        RssItem noEnclosure = adapter.getItems().get(3);
        // Creating the marker by hand must stop the row bind below from asking for the article
        // page; the 300 ms pause gives a request time to show up before the check.
        assertTrue(new File(RssReader.getNoImageCachePath(noEnclosure)).createNewFile());
        site.takePaths();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new android.widget.FrameLayout(application()), R.layout.rss_item_small);
        adapter.bindViewHolder((MainFeedAdapter.ViewHolder) holder, 4);
        Thread.sleep(300);
        assertFalse(site.takePaths().toString().contains("1165404"));
    }

    @Test
    public void mediaHostLookupUsesTheSystemResolverAndFallsBackOnlyWhenItFails() throws Exception {
        // HttpClient keeps its built client in a static field, so it is cleared by reflection to
        // make of build a new one that reads the current preferences; it is cleared again at the
        // end so later tests build their own.
        java.lang.reflect.Field client = org.un.mobile.news.util.HttpClient.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        okhttp3.Dns dns = org.un.mobile.news.util.HttpClient.INSTANCE.of(application()).dns();
        // When the system lookup works, the media host resolves to the loopback address and the
        // override flag is stored as false.
        assertEquals("127.0.0.1", dns.lookup("assets.host.example").get(0).getHostAddress());
        assertFalse(application().getSharedPreferences("okHttpClient", 0).getBoolean("needGlobalMediaHostOverride", true));

        // With the override flag forced on, the media host gets the fixed address while other
        // hosts still go through the normal lookup.
        application().getSharedPreferences("okHttpClient", 0).edit().putBoolean("needGlobalMediaHostOverride", true).commit();
        client.set(null, null);
        dns = org.un.mobile.news.util.HttpClient.INSTANCE.of(application()).dns();
        assertEquals("203.0.113.10", dns.lookup("assets.host.example").get(0).getHostAddress());
        assertEquals("127.0.0.1", dns.lookup("news.un.org").get(0).getHostAddress());
        client.set(null, null);
    }

    @Test
    public void liveTabLoadsTheLivePageAndItsLinksOpenInTheContentPage() {
        FullscreenActivity activity = launch();
        titles(activity, MainFeedAdapter.class);
        ViewPager tabs = activity.findViewById(R.id.tabs);
        // The Live tab is the second page of the tabs pager.
        tabs.setCurrentItem(1);
        idle();
        WebView live = null;
        for (WebView view : findAll(tabs, WebView.class)) if (view.getId() == R.id.web_view) live = view;
        assertNotNull(live);
        assertEquals(activity.getString(R.string.live_url), shadowOf(live).getLastLoadedUrl());
        // The Live page's parent SwipeRefreshLayout doubles as its loading spinner: page start
        // turns it on and page finish turns it off.
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) live.getParent();
        shadowOf(live).getWebViewClient().onPageStarted(live, activity.getString(R.string.live_url), null);
        assertTrue(spinner.isRefreshing());
        shadowOf(live).getWebViewClient().onPageFinished(live, activity.getString(R.string.live_url));
        assertFalse(spinner.isRefreshing());
        // A link tapped in the Live page must open the content page with that link instead of
        // loading inside the tab.
        shadowOf(live).getWebViewClient().shouldOverrideUrlLoading(live, "https://news.un.org/en/story/2026/12/1165406");
        idleUntil(() -> activity.pager.getCurrentItem() == 1);
        assertEquals("https://news.un.org/en/story/2026/12/1165406", activity.page2url);
    }
}
