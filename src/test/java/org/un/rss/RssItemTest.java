/*
 * Pins RssItem's id and date rules in three independent JUnit tests: how generateId turns a link
 * into an id and makes items with one link equal, how setPubDate parses whatever the feed's
 * language, and which day format RssFeed gives Chinese and Arabic.
 */
package org.un.rss;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Item ids (bookmarks, pushes and image files are keyed by them) and dates. */
public class RssItemTest {

    @Test
    public void storyLinksGiveNumericIdsBookmarkFilesTheirNumberOthersTheirHash() {
        // A story link gives the pinned number, a file link ending in digits and .mht gives those
        // digits, any other link its String hashCode, and an empty link 0.
        assertEquals(877826121165432L, RssItem.generateId("https://news.un.org/en/story/2026/12/1165432"));
        assertEquals(1234L, RssItem.generateId("file:///data/files/1234.mht"));
        assertEquals("https://news.un.org/en/audio/2026/12/1".hashCode(), RssItem.generateId("https://news.un.org/en/audio/2026/12/1"));
        assertEquals(0L, RssItem.generateId(""));
        RssItem a = new RssItem(), b = new RssItem();
        a.setLink("https://news.un.org/en/story/2026/12/1165432");
        b.setLink("https://news.un.org/en/story/2026/12/1165432");
        // Same link, so the items are equal with one hash and a set keeps one.
        assertEquals(a, b);
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
    }

    @Test
    public void pubDatesParseInEnglishAndABadDateKeepsTheDefault() {
        RssItem item = new RssItem();
        item.setFeed(new RssFeed("https://news.un.org/feed", "utf-8", "fr"));
        Date before = item.getPubDate();
        // The feed is French, yet the English RFC 822 string below must parse.
        item.setPubDate("not a date");
        assertEquals(before, item.getPubDate());
        item.setPubDate("Thu, 17 Dec 2026 10:00:00 +0000");
        assertEquals(1797501600000L, item.getPubDate().getTime());
        assertNotEquals(before, item.getPubDate());
    }

    @Test
    public void chineseAndArabicFeedsShowTheirOwnDateFormats() {
        Date date = new Date(1797501600000L);
        assertEquals("2026年12月17日", new RssFeed("u", "utf-8", "zh").viewDayFormat.format(date));
        // Arabic gets month/day/year with Western digits, not an Arabic-script pattern.
        assertEquals("12/17/2026", new RssFeed("u", "utf-8", "ar").viewDayFormat.format(date));
    }
}
