/*
 * Tests NewsProvider.readFeed against a MockWebServer. readFeed posts a cached copy first, then
 * merges items from the network on top. Each test starts a fresh server and a URL with a nanoTime
 * path, so the cache file derived from the URL is its own. read() observes the returned LiveData,
 * pumping the main looper until a value other than LOADING arrives, and returns every value
 * posted. feed() builds RSS whose item titles equal the link suffixes, so a list of titles shows
 * item order directly.
 */
package org.un.mobile.news;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.un.mobile.news.model.repository.Resource;
import org.un.mobile.news.model.repository.Status;
import org.un.rss.RssFeed;
import org.un.rss.RssItem;
import org.un.rss.RssReader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed reader under NewsProvider.readFeed: cache first, then the network, new items on top. */
@RunWith(RobolectricTestRunner.class)
public class RssReaderTest extends AppHost {
    private final MockWebServer server = new MockWebServer();
    private NewsProvider provider;
    private String url;

    @Before
    public void setUp() throws Exception {
        server.start();
        provider = new NewsProvider().init(RuntimeEnvironment.getApplication());
        // The nanoTime path keeps the cache file written by one test from being read by another.
        url = server.url("/feed-" + System.nanoTime() + ".xml").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Every item gets the same pubDate, so item order comes only from the order in the document.
     */
    private static String feed(String... links) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel><title>t</title>");
        for (String link : links) {
            sb.append("<item><title>").append(link).append("</title><link>https://news.un.org/en/story/2026/12/").append(link)
                    .append("</link><pubDate>Thu, 17 Dec 2026 10:00:00 +0000</pubDate></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    /** Every value that the reader posts, until the final one. */
    private List<Resource<List<RssItem>>> read(List<RssItem> previous) throws InterruptedException {
        List<Resource<List<RssItem>>> values = new ArrayList<>();
        provider.readFeed(url, previous).observeForever(values::add);
        // Loops until the latest value is not LOADING. The assertion fails after 10 seconds
        // instead of hanging, the sleep lets the network thread progress, and idling delivers the
        // values it posted.
        for (long end = System.currentTimeMillis() + 10_000; values.isEmpty() || values.get(values.size() - 1).getStatus() == Status.LOADING; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return values;
    }

    private static List<String> titles(Resource<List<RssItem>> resource) {
        List<String> titles = new ArrayList<>();
        for (RssItem item : resource.getData()) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void cachedCopyComesFirstThenNewItemsOnTop() throws Exception {
        server.enqueue(new MockResponse().setBody(feed("2", "1")));
        // With no cache yet, the network result is the first and only value.
        assertEquals(Arrays.asList("2", "1"), titles(read(new ArrayList<>()).get(0)));

        // The 300 ms body delay keeps the network answer from arriving before the cached "2, 1" is
        // posted as LOADING.
        server.enqueue(new MockResponse().setBody(feed("3", "2", "1")).setBodyDelay(300, TimeUnit.MILLISECONDS));
        List<Resource<List<RssItem>>> values = read(new ArrayList<>());
        assertEquals(Status.LOADING, values.get(0).getStatus());
        assertEquals(Arrays.asList("2", "1"), titles(values.get(0)));
        assertEquals(Status.SUCCESS, values.get(1).getStatus());
        assertEquals(Arrays.asList("3", "2", "1"), titles(values.get(1)));
        // The cache file must now hold exactly the body the server sent.
        String cache = new String(Files.readAllBytes(new File(RssReader.getFeedCachePath(new RssFeed(url, "utf-8", "en"))).toPath()), "UTF-8");
        assertEquals(feed("3", "2", "1"), cache);
    }

    @Test
    public void knownItemsStopTheNetworkPass() throws Exception {
        server.enqueue(new MockResponse().setBody(feed("2", "1")));
        List<RssItem> shown = read(new ArrayList<>()).get(0).getData();
        // With "2, 1" already shown, the reader stops at the known item "2". So "0" is never
        // added, and the result is 4, 3, 2, 1.
        server.enqueue(new MockResponse().setBody(feed("4", "3", "2", "0")));
        assertEquals(Arrays.asList("4", "3", "2", "1"), titles(read(shown).get(0)));
    }

    @Test
    public void aReadAskedForDuringAnotherGetsItsOwnRun() throws Exception {
        server.enqueue(new MockResponse().setBody(feed("2", "1")).setBodyDelay(300, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setBody(feed("3", "2", "1")));
        List<Resource<List<RssItem>>> first = new ArrayList<>();
        // The first read is left running while its delayed body arrives. The second read, started
        // meanwhile, must take the next queued response instead of sharing the first run.
        provider.readFeed(url, new ArrayList<>()).observeForever(first::add);
        List<Resource<List<RssItem>>> second = read(new ArrayList<>());
        assertEquals(Arrays.asList("2", "1"), titles(first.get(first.size() - 1)));
        assertEquals(Arrays.asList("3", "2", "1"), titles(second.get(second.size() - 1)));
    }

    @Test
    public void failureKeepsTheShownItemsAndReportsTheError() throws Exception {
        server.enqueue(new MockResponse().setBody(feed("2", "1")));
        List<RssItem> shown = read(new ArrayList<>()).get(0).getData();
        // A 500 response ends with ERROR, while the data still holds the items passed in.
        server.enqueue(new MockResponse().setResponseCode(500));
        List<Resource<List<RssItem>>> values = read(shown);
        // The extra idle delivers any value posted after ERROR, so the last value checked is the
        // final one.
        shadowOf(Looper.getMainLooper()).idle();
        Resource<List<RssItem>> last = values.get(values.size() - 1);
        assertEquals(Status.ERROR, last.getStatus());
        assertEquals(Arrays.asList("2", "1"), titles(last));
    }
}
