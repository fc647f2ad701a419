/*
 * Robolectric tests that drive the main activity, the messaging service and the analytics helper,
 * then check what they leave behind in the "FullscreenActivity" preferences, in shadow toasts,
 * dialogs and notifications, and in the FirebaseDoubles recorders. Subscription state sits in
 * preferences under "subscribe_" plus the feed URL. The help prompt is governed by
 * "show_help_notifications" and "show_help_notifications_delayed_to". FirebaseDoubles keeps topic
 * calls prefixed "+" or "-" and logged events with their bundles. The tests call idle() or
 * idleFor() after each action so that queued main-looper work runs before they assert.
 */
package org.un.mobile.news;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.un.mobile.news.view.MainFeedAdapter;
import org.un.mobile.news.view.util.Analytics;
import org.un.rss.RssItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Topic notifications, push messages and analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FirebaseDoubles.Analytics.class, FirebaseDoubles.Messaging.class},
        instrumentedPackages = {"com.google.firebase.analytics", "com.google.firebase.messaging"})
public class NotificationsTest extends AppHost {
    // In FirebaseDoubles.topics these feed URLs appear with the scheme separator and every slash
    // turned into an underscore, after a "+" or "-" prefix.
    private static final String TOP = "https://news.un.org/feed/subscribe/en/news/all/rss.xml";
    private static final String HEALTH = "https://news.un.org/feed/subscribe/en/news/topic/health/feed/rss.xml";

    // Emptying the recorders lets indexes such as topics.get(0) and bundles.get(2) count only the
    // calls made in the current test.
    @Before
    public void clearEvents() {
        FirebaseDoubles.clear();
    }

    // This is the preferences file the activity reads, so a value written here before launch
    // changes what the activity does.
    private static SharedPreferences preferences() {
        return application().getSharedPreferences("FullscreenActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void bellSubscribesAndUnsubscribesTheShownTopic() {
        // Turning the help prompt off first keeps its dialog from opening over the menu clicks
        // below.
        preferences().edit().putBoolean("show_help_notifications", false).commit();
        FullscreenActivity activity = launch();
        titles(activity, MainFeedAdapter.class);
        // Pressing back closes the page opened on launch, so that goToTopic acts on the list.
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        // Topic index 1 is the health feed, as the "subscribe_" key asserted below shows.
        activity.goToTopic(1);
        idle();
        // The bell icon's resource shows the stored state: the off icon for an unsubscribed topic,
        // the active icon for a subscribed one.
        assertEquals(R.drawable.ic_notifications_off_white_24dp, shadowOf(activity.notifyMenuItem.getIcon()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.notifications);
        idle();
        assertTrue(preferences().getBoolean("subscribe_" + HEALTH, false));
        assertEquals(activity.getString(R.string.subscribe), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_notifications_active_white_24dp, shadowOf(activity.notifyMenuItem.getIcon()).getCreatedFromResId());
        // Comparing the whole list shows that one click made exactly one subscribe call and
        // nothing else.
        assertEquals(Arrays.asList("+https_news.un.org_feed_subscribe_en_news_topic_health_feed_rss.xml"), FirebaseDoubles.topics);

        // Leaving the topic and coming back checks that the icon is recomputed from the stored
        // flag for each topic shown.
        activity.goToTopic(0);
        idle();
        assertEquals(R.drawable.ic_notifications_off_white_24dp, shadowOf(activity.notifyMenuItem.getIcon()).getCreatedFromResId());
        activity.goToTopic(1);
        idle();
        assertEquals(R.drawable.ic_notifications_active_white_24dp, shadowOf(activity.notifyMenuItem.getIcon()).getCreatedFromResId());
        // A second click on a subscribed topic reverses every effect: the flag becomes false, the
        // unsubscribe toast appears, the icon turns off and a "-" call is added after the first
        // "+".
        shadowOf(activity).clickMenuItem(R.id.notifications);
        idle();
        assertFalse(preferences().getBoolean("subscribe_" + HEALTH, true));
        assertEquals(activity.getString(R.string.unsubscribe), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_notifications_off_white_24dp, shadowOf(activity.notifyMenuItem.getIcon()).getCreatedFromResId());
        assertEquals("-https_news.un.org_feed_subscribe_en_news_topic_health_feed_rss.xml", FirebaseDoubles.topics.get(1));
    }

    // Resetting the shadow first means the result is null unless a new dialog opened. Invalidating
    // the menu triggers the check that shows the prompt, and idleFor(1100) gives its delayed
    // display time to run.
    private static AlertDialog prompt(FullscreenActivity activity) {
        ShadowAlertDialog.reset();
        activity.invalidateOptionsMenu();
        idleFor(1100);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    // Each button of the first-run prompt is covered in turn: neutral postpones it, negative turns
    // it off, and positive subscribes to top stories and then turns it off.
    @Test
    public void firstRunPromptOffersTopStories() {
        FullscreenActivity activity = launch();
        AlertDialog dialog = prompt(activity);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // Neutral stores a time more than 23 hours ahead. While that time is still ahead, the next
        // prompt() returns null.
        assertTrue(preferences().getLong("show_help_notifications_delayed_to", 0) > System.currentTimeMillis() + 23 * 3600_000L);
        assertNull(prompt(activity));
        // Moving the stored time into the past makes the prompt show again.
        preferences().edit().putLong("show_help_notifications_delayed_to", System.currentTimeMillis() - 1).commit();
        prompt(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(preferences().getBoolean("show_help_notifications", true));
        assertNull(prompt(activity));

        // Turning the flag back on brings the prompt back so that its positive button can be
        // pressed.
        preferences().edit().putBoolean("show_help_notifications", true).commit();
        prompt(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        idle();
        assertTrue(preferences().getBoolean("subscribe_" + TOP, false));
        // Index 0 is the first topic call since the recorders were cleared: a "+" for the top
        // stories feed.
        assertEquals("+https_news.un.org_feed_subscribe_en_news_all_rss.xml", FirebaseDoubles.topics.get(0));
        assertFalse(preferences().getBoolean("show_help_notifications", true));

        // Even with the flag on again, no prompt opens once top stories is subscribed, and the
        // flag is switched off once more.
        preferences().edit().putBoolean("show_help_notifications", true).commit();
        assertNull(prompt(activity));
        assertFalse(preferences().getBoolean("show_help_notifications", true));
    }

    // Builds a push whose data mirrors a server message. A null topic leaves the "topic" key out.
    // The title is "Pushed: " plus the link's last path segment, so a link ending in "/1170002"
    // gives "Pushed: 1170002". The push test expects the icon URL set here to yield a large icon.
    private static RemoteMessage message(String topic, String link, String language) {
        Map<String, String> data = new HashMap<>();
        if (topic != null) data.put("topic", topic);
        data.put("link", link);
        data.put("language", language);
        data.put("title", "Pushed: " + link.substring(link.lastIndexOf('/') + 1));
        data.put("description", "A story pushed to the topic");
        data.put("icon", "https://assets.host.example/sites/news.un.org/files/styles/large/public/sample.png/image770x420cropped.jpg");
        return new RemoteMessage.Builder("topics/news").setData(data).build();
    }

    // Returns the notifications held by the shadow manager, in the order they were posted.
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushMessagesBecomeNotificationsOnceAndAlertOncePerMinute() {
        // The service is built on its own, with no activity running, as it would be on a push to a
        // closed app.
        UNFirebaseMessagingService service = Robolectric.buildService(UNFirebaseMessagingService.class).create().get();
        // A push without a topic posts nothing.
        service.onMessageReceived(message(null, "https://news.un.org/en/story/2026/12/1170001", "en"));
        assertEquals(0, notifications().size());

        service.onMessageReceived(message(HEALTH, "https://news.un.org/en/story/2026/12/1170002", "en"));
        assertEquals(1, notifications().size());
        Notification first = notifications().get(0);
        assertEquals("Pushed: 1170002", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A story pushed to the topic", first.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(first.getLargeIcon());
        // The first notification for a topic is not flagged alert-once, so it can make a sound.
        assertEquals(0, first.flags & Notification.FLAG_ONLY_ALERT_ONCE);

        // Pushing the same link again posts nothing. A link whose id was saved as the topic's top
        // id with saveTopId is skipped too, so the count stays at one.
        service.onMessageReceived(message(HEALTH, "https://news.un.org/en/story/2026/12/1170002", "en"));
        UNFirebaseMessagingService.saveTopId(application(), TOP, RssItem.generateId("https://news.un.org/en/story/2026/12/1170003"));
        service.onMessageReceived(message(TOP, "https://news.un.org/en/story/2026/12/1170003", "en"));
        assertEquals(1, notifications().size());

        // A new link on another topic, arriving so soon after the first notification, is posted
        // with FLAG_ONLY_ALERT_ONCE, so it appears without alerting again.
        service.onMessageReceived(message(TOP, "https://news.un.org/en/story/2026/12/1170004", "en"));
        assertEquals(2, notifications().size());
        assertTrue((notifications().get(1).flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);

        // Tapping the notification opens an intent whose bundle, stored under
        // NOTIFICATION_BUNDLE_NAME, carries the pushed link and topic.
        Intent opened = shadowOf(notifications().get(1).contentIntent).getSavedIntent();
        Bundle bundle = opened.getBundleExtra(UNFirebaseMessagingService.NOTIFICATION_BUNDLE_NAME);
        assertEquals("https://news.un.org/en/story/2026/12/1170004", bundle.getString("link"));
        assertEquals(TOP, bundle.getString("topic"));

        // The data is copied with an icon URL that cannot load. The notification must still be
        // posted, only without a large icon.
        Map<String, String> failing = new HashMap<>(message(HEALTH, "https://news.un.org/en/story/2026/12/1170005", "en").getData());
        failing.put("icon", "https://assets.host.example/missing.png");
        service.onMessageReceived(new RemoteMessage.Builder("topics/news").setData(failing).build());
        NotificationManager manager = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the topic URL's hashCode, which is how the health notification is
        // looked up here.
        assertEquals("Pushed: 1170005", shadowOf(manager).getNotification(HEALTH.hashCode()).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(manager).getNotification(HEALTH.hashCode()).getLargeIcon());
    }

    @Test
    public void pushForTheShownTopicRefreshesItsList() throws Exception {
        // When the pushed topic is the one on screen, the list is refreshed instead of a
        // notification being posted.
        FullscreenActivity activity = launch();
        titles(activity, MainFeedAdapter.class);
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        addRecord("pushed", "A story just pushed", "2026-12-17T13:00:00Z", "health");
        UNFirebaseMessagingService service = Robolectric.buildService(UNFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message(TOP, "https://news.un.org/en/story/2026/12/1165900", "en"));
        // Waits until the refreshed list shows the added record first. Then no notification may
        // exist.
        idleUntil(() -> "A story just pushed".equals(titles(activity, MainFeedAdapter.class).get(0)));
        assertEquals(0, notifications().size());
    }

    // Builds the intent a tapped notification delivers, using the same bundle name and keys the
    // service writes.
    private static Intent opening(String link, String language) {
        Bundle bundle = new Bundle();
        bundle.putString("topic", TOP);
        bundle.putString("language", language);
        bundle.putString("link", link);
        bundle.putString("title", "Opened story");
        return new Intent(application(), FullscreenActivity.class).putExtra(UNFirebaseMessagingService.NOTIFICATION_BUNDLE_NAME, bundle);
    }

    @Test
    public void notificationOpensTheArticleWhetherTheAppRunsOrNot() {
        // On a cold start from the notification, the article link ends up in page2url and
        // page2item, and the pager moves to page 1.
        FullscreenActivity cold = launch(opening("https://news.un.org/en/story/2026/12/1165406", "en"));
        idleUntil(() -> "https://news.un.org/en/story/2026/12/1165406".equals(cold.page2url));
        assertEquals(1, cold.pager.getCurrentItem());
        // The bundle extra is removed from the intent once it has been used.
        assertNull(cold.getIntent().getBundleExtra(UNFirebaseMessagingService.NOTIFICATION_BUNDLE_NAME));
        assertEquals("https://news.un.org/en/story/2026/12/1165406", cold.page2item.getLink());

        cold.goToTopic(0);
        idle();
        // A new intent sent to the running activity, after it went back to the topic list, opens
        // the article page again.
        controller(cold).newIntent(opening("https://news.un.org/en/story/2026/12/1165405", "en"));
        idle();
        assertEquals("https://news.un.org/en/story/2026/12/1165405", cold.page2url);
        assertEquals(1, cold.pager.getCurrentItem());
    }

    @Test
    public void notificationInAnotherLanguageSwitchesTheApp() {
        // A notification whose language is "fr" changes both the stored "lang" preference and
        // NewsProvider's language.
        launch(opening("https://news.un.org/fr/story/2026/12/1165406", "fr"));
        idle();
        assertEquals("fr", preferences().getString("lang", null));
        assertEquals("fr", NewsProvider.getLanguage());
        // NewsProvider keeps its language in a static, so it is reset here to keep later tests in
        // English.
        NewsProvider.setLanguage("en");
    }

    @Test
    public void analyticsGetsTheAppsEventsWithKeysAndValuesCut() {
        FullscreenActivity activity = launch();
        List<RssItem> items = titles(activity, MainFeedAdapter.class).isEmpty() ? null : list(activity, MainFeedAdapter.class).getItems();
        activity.goToTopic(1);
        activity.goToItem(items.get(0));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(Arrays.asList("view_item", "view_item_list", "view_item", "share"), FirebaseDoubles.events);
        Bundle viewed = FirebaseDoubles.bundles.get(2);
        assertEquals(items.get(0).getLink(), viewed.getString("item_id"));
        assertEquals("story", viewed.getString("content_type"));

        // Checks how custom parameters are cut down. The 43-character key is kept to its first 40
        // characters. The 104-character value is kept to its last 100, which drops the leading
        // "drop". Int and long values come out as longs, a float as a double, and a null entry is
        // left out, leaving 4 keys.
        Map<String, Object> params = new LinkedHashMap<>();
        String key = "k123456789012345678901234567890123456789XYZ";
        StringBuilder value = new StringBuilder("drop");
        for (int i = 0; i < 10; i++) value.append("0123456789");
        params.put(key, value.toString());
        params.put("count", 3);
        params.put("size", 4L);
        params.put("ratio", 0.5f);
        params.put("none", null);
        Analytics.INSTANCE.log("custom", params);
        Bundle bundle = FirebaseDoubles.bundles.get(FirebaseDoubles.bundles.size() - 1);
        assertEquals(value.substring(4), bundle.getString(key.substring(0, 40)));
        assertEquals(3L, bundle.getLong("count"));
        assertEquals(4L, bundle.getLong("size"));
        assertEquals(0.5, bundle.getDouble("ratio"), 0);
        assertFalse(bundle.containsKey("none"));
        assertEquals(4, bundle.size());
    }
}
