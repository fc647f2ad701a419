/*
 * Robolectric tests for the nine supported languages: switching from the drawer, Arabic's
 * right-to-left drawer and icons, picking the start language, and the per-language cache names.
 * Switching language replaces the activity, so after chooseLanguage the tests take the new
 * instance from current instead of using the old reference. A language stored in the
 * FullscreenActivity shared preferences under lang wins over the device language and survives a
 * restart.
 */
package org.un.mobile.news;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.un.mobile.news.view.MainFeedAdapter;
import org.un.mobile.news.view.RssFeedAdapter;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The nine languages. */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest extends AppHost {

    /**
     * Waits until the static context holds an activity whose pager adapter is set, so the returned
     * instance is one that has finished setting up its pages.
     */
    private static FullscreenActivity current() {
        idleUntil(() -> FullscreenActivity.context != null && FullscreenActivity.context.pagerAdapter != null);
        return FullscreenActivity.context;
    }

    /**
     * Every group whose title equals the name is clicked; with no match nothing is clicked and the
     * previous language stays.
     */
    private static void chooseLanguage(FullscreenActivity activity, String name) {
        MenuAdapter drawer = (MenuAdapter) activity.menuFragment.getExpandableListAdapter();
        for (int group = 0; group < drawer.getGroupCount(); group++) {
            if (name.equals(((MenuItem) drawer.getGroup(group)).title)) drawer.onGroupClick(activity.menuFragment, null, group, group);
        }
        idle();
    }

    @Test
    public void languageEntrySwitchesTheFeedsPagesAndTopicsAndSurvivesARestart() {
        FullscreenActivity english = launch();
        titles(english, MainFeedAdapter.class);
        english.goToTopic(2);
        idle();
        // Topic 2 is chosen first so the test can check that the French activity keeps the same
        // topic, now pointing at the French feed, while the toolbar title stays in English.
        chooseLanguage(english, "Français");
        FullscreenActivity french = current();
        assertEquals("fr", NewsProvider.getLanguage());
        assertEquals("https://news.un.org/feed/subscribe/fr/news/all/rss.xml", french.topicInternetUrls[0]);
        assertEquals("https://news.un.org/fr/", french.getString(R.string.home_url));
        assertEquals("https://news.un.org/feed/subscribe/fr/news/topic/climate-change/feed/rss.xml", french.topicInternetUrls[french.currentTopic]);
        assertEquals("Climate Change", String.valueOf(((Toolbar) french.findViewById(R.id.title)).getTitle()));

        french.goToTopic(0);
        idle();
        assertEquals(Arrays.asList("Une campagne de vaccination atteint les villages isolés", "Le Conseil de sécurité appelle au calme"),
                titles(french, MainFeedAdapter.class));
        // The French top stories must be fetched from the French path on the site.
        awaitRequest("/fr/");

        controller(french).pause().stop().destroy();
        FullscreenActivity again = launch();
        assertEquals("fr", NewsProvider.getLanguage());
        assertEquals(2, titles(again, MainFeedAdapter.class).size());
    }

    @Test
    public void arabicLaysTheDrawerOutRightToLeftWithItsOwnIconsAndDates() {
        FullscreenActivity english = launch();
        chooseLanguage(english, "العربية");
        FullscreenActivity arabic = current();
        assertEquals("ar", NewsProvider.getLanguage());
        View topics = arabic.menuFragment.getExpandableListAdapter().getGroupView(2, false, null, arabic.menuFragment);
        // Masking with the horizontal gravity mask drops any vertical bits, so a title aligned
        // right and centred vertically still compares equal to RIGHT.
        assertEquals(android.view.Gravity.RIGHT, ((TextView) topics.findViewById(R.id.title)).getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(R.drawable.ic_begin_news_ar, ((MenuItem) arabic.menuFragment.getExpandableListAdapter().getGroup(2)).beginIcon);
        assertEquals(R.drawable.menu_item_sub_ar, shadowOf(topics.getBackground()).getCreatedFromResId());
        assertEquals(Arrays.asList("مجلس الأمن يدعو إلى الهدوء"), titles(arabic, MainFeedAdapter.class));
        MainFeedAdapter adapter = list(arabic, MainFeedAdapter.class);
        RssFeedAdapter.ViewHolder row = adapter.createViewHolder(new android.widget.FrameLayout(application()), R.layout.rss_item_first_story);
        adapter.bindViewHolder(row, 0);
        assertEquals("12/16/2026", ((TextView) row.itemView.findViewById(R.id.date_textview)).getText().toString());
    }

    @Test
    public void deviceLanguageIsUsedWhenSupportedAndNothingIsStored() {
        // German is not supported and falls back to English; Chinese is supported and is used;
        // once es is stored in preferences it wins even though the device is still set to Chinese.
        RuntimeEnvironment.setQualifiers("de");
        assertEquals("en", launchedLanguage());
        RuntimeEnvironment.setQualifiers("zh");
        assertEquals("zh", launchedLanguage());
        application().getSharedPreferences("FullscreenActivity", Context.MODE_PRIVATE).edit().putString("lang", "es").commit();
        assertEquals("es", launchedLanguage());
    }

    /** The language a start settles on, with the top-stories feed it reads. */
    private String launchedLanguage() {
        // The activity is destroyed before returning so the next launch starts from scratch and
        // picks its language again.
        FullscreenActivity activity = launch();
        String language = NewsProvider.getLanguage();
        assertEquals("https://news.un.org/feed/subscribe/" + language + "/news/all/rss.xml", activity.topicInternetUrls[0]);
        controller(activity).pause().stop().destroy();
        return language;
    }

    @Test
    public void supportedLanguagesMatchByPrefixAndCachesAreKeptPerLanguage() {
        // Matching is by prefix, so region forms such as en-US and zh_CN count as supported.
        for (String language : new String[]{"en", "en-US", "zh_CN", "ru", "fr", "es", "ar", "pt", "sw", "hi"}) {
            assertTrue(language, Constants.INSTANCE.isSupportedLanguage(language));
        }
        assertFalse(Constants.INSTANCE.isSupportedLanguage("de"));
        assertEquals("main_youtube_fr.json", Constants.INSTANCE.getMainVideosFile("fr"));
        assertEquals("latest_features_zh.html", Constants.INSTANCE.getLatestFeaturesFile("zh"));
        new org.un.rss.RssReader(application().getCacheDir());
        // Feed cache files are named by language followed by the feed URL's hashCode, so language
        // ar with URL u gives a name ending in ar117.xml.
        assertTrue(org.un.rss.RssReader.getFeedCachePath(new org.un.rss.RssFeed("u", "utf-8", "ar")).endsWith("/ar" + "u".hashCode() + ".xml"));
    }
}
