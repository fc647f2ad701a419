/*
 * Runs the news reader's main screen: the UI language comes from the saved "lang" preference or
 * the system, a background thread builds the drawer menu and the topic URL and title arrays from
 * an XML resource, and the main thread then wires the drawer and a two-page ViewPager, page 0
 * listing a topic's feed and page 1 showing one page. goToTopic posts EventLoadFeed on EventBus,
 * while goToItem and goToPage fill the page2 fields and swipe to page 1. The static context field
 * lets static helpers reach the live instance, and initCompleted keeps onResume and onPause idle
 * until startup finishes.
 */
package org.un.mobile.news;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.un.mobile.news.util.FileUtils;
import org.un.mobile.news.util.OnlyTLSv1SocketFactory;
import org.un.mobile.news.view.MainTabsFragment;
import org.un.mobile.news.view.util.Analytics;
import org.un.mobile.news.view.util.EventChangeLanguage;
import org.un.mobile.news.view.util.EventLoadFeed;
import org.un.mobile.news.view.util.EventOpenItem;
import org.un.mobile.news.view.util.EventOpenLink;
import org.un.mobile.news.view.util.EventSwitchTab;
import org.un.rss.RssFeed;
import org.un.rss.RssItem;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Single activity holding navigation state: currentTopic picks the feed on page 0, the page2
 * fields describe page 1, and both pages are driven through the shared handler on the main thread.
 */
public class FullscreenActivity extends AppCompatActivity {

    /**
     * Set at the start of onCreate and cleared in onDestroy; the static helpers dereference it
     * without a check, so they must only be called while an instance is alive.
     */
    protected static FullscreenActivity context = null;
    public DrawerLayout mDrawerLayout;
    public ActionBarDrawerToggle mDrawerToggle;
    /**
     * Compared in onResume with the difference of two SystemClock.elapsedRealtime() readings, so
     * it is in milliseconds of uptime since the last pause.
     */
    public static final long FEED_OBSOLESCENCE_TIMEOUT = 229200L;

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here,
     * including those from background threads, runs on the UI thread.
     */
    protected final Handler handler = new Handler();

    protected ExpandableListView menuFragment;
    /**
     * The drawer entry for bookmarks; its icon is switched between filled and outline when the
     * bookmark count changes after a sync.
     */
    protected MenuItem bookmarks;
    /**
     * Weakly held so the drawer row can be refreshed in place without keeping a detached view
     * alive.
     */
    protected WeakReference<View> bookmarksView;
    /**
     * Index of the bookmarks entry in the menu array, used to redraw its drawer group view.
     */
    protected int bookmarksPos;
    /**
     * Topic id of bookmarks, equal to the number of topics read from the XML, so bookmarks always
     * sits after every XML topic in the topic arrays.
     */
    protected int bookmarksTopicId;
    /**
     * Built by loadMenu on the background thread and handed to MenuAdapter in the startup
     * runnable.
     */
    protected MenuItem[] menu = null;
    /**
     * Parallel to topicInternetUrls: the same index is a topic id everywhere, and menu items of
     * topic type carry that index as their url string.
     */
    public String[] topicTitles;
    /**
     * Null until loadMenu finishes, which is why onResume and onPrepareOptionsMenu check it before
     * indexing.
     */
    public String[] topicInternetUrls;
    /**
     * Ids of topics declared with the "embed" key; onResume skips reloading these unless they are
     * stale.
     */
    private Set<Integer> embedTopics = new HashSet<>();
    /**
     * Only 0 or 1; toggled from the options menu and persisted under "topicViewStyle".
     */
    public int topicViewStyle = 1;

    protected ViewPager pager = null;
    protected AppPagerAdapter pagerAdapter = null;
    /**
     * -1 means no topic has been chosen yet; startup replaces it with 0.
     */
    protected int currentTopic = -1;
    /**
     * URL of the page shown on page 1; the help and about checks test its prefix and suffix, so it
     * must be set before page 1 is shown.
     */
    protected String page2url = null;
    protected String page2title = null;
    /**
     * Null when page 1 was opened through goToPage with a bare link, in which case the bookmark
     * icon is not synced from it.
     */
    protected RssItem page2item;
    /**
     * Volatile because it is written by download code and polled by the clearCache worker thread.
     */
    public volatile boolean feedDownloading = false;
    /**
     * Refresh layout of page 0; updateProgressBar drives it only when page 0 is current and it has
     * been assigned.
     */
    public SwipeRefreshLayout refreshLayout = null;
    /**
     * Refresh layout of page 1, driven from pagerAdapter.progress[1].
     */
    public SwipeRefreshLayout refreshLayout2 = null;
    protected NewsProvider newsProvider = null;
    /**
     * Options menu items captured in onPrepareOptionsMenu; they stay null until the menu is first
     * prepared, so every user checks for null.
     */
    android.view.MenuItem notifyMenuItem = null;
    android.view.MenuItem favMenuItem = null;
    android.view.MenuItem shareMenuItem = null;
    android.view.MenuItem fullCompactMenuItem = null;

    private AppBarLayout appBarLayout;

    /**
     * Set true only at the end of the startup runnable; onResume and onPause do nothing until then
     * because topics, pager adapter and menu are not ready.
     */
    private boolean initCompleted = false;

    private boolean paused = false;

    /**
     * Kept only in memory, so the help page's bookmark toggle resets on each new instance.
     */
    private boolean helpBookmarkState = false;//State of help document
    /**
     * -1 means not yet seeded; the first toggle on the help page copies topicViewStyle into it
     * before flipping.
     */
    private int helpViewStyle = -1;

    /**
     * Sets the language, builds the drawer and toolbar views, then starts the asynchronous
     * initialisation; topic data is not available when this returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else so static helpers and getPreferences calls on context work
        // during the rest of creation.
        context = this;
        MyLog.DEBUG = false;//TODO: DON'T COMMIT TRUE. Only for debugging.
        super.onCreate(savedInstanceState);
        // Activity.getPreferences names its file after the activity class, so this is the same
        // "FullscreenActivity" file that attachBaseContext and the notification branch open by
        // name.
        SharedPreferences prefs = context.getPreferences(Context.MODE_PRIVATE);
        String systemLanguage = getSystemLanguage(context);
        if (MyLog.DEBUG) MyLog.v("FullscreenActivity.onCreate(): system language: " + systemLanguage);

        // An unsupported system language falls back to "en" so a supported feed language is always
        // set.
        if (!Constants.INSTANCE.isSupportedLanguage(systemLanguage)) {
            MyLog.e("language '" + systemLanguage + "' not supported, let's use 'en'");
            systemLanguage = "en";
        }

        // A saved "lang" preference wins over the system language.
        NewsProvider.Companion.setLanguage(prefs.getString("lang", systemLanguage));

        // A launch from a push notification carries this bundle; its "language" entry may ask for
        // a different app language.
        Bundle bundle = getIntent().getBundleExtra("un_news_notification");
        //BEGIN: check apt language update
        if(bundle!=null) {
            String portalLang = bundle.getString("language", NewsProvider.Companion.getLanguage());
            if (MyLog.DEBUG) MyLog.v("FullscreenActivity.onCreate(): notification " + bundle);
            
            // Switches only when the notified language differs from the current one and is
            // supported; the preference is written first so the recreated activity picks it up.
            if (!portalLang.equals(NewsProvider.Companion.getLanguage()) && Constants.INSTANCE.isSupportedLanguage(portalLang)) {
                getSharedPreferences("FullscreenActivity", MODE_PRIVATE)
                        .edit()
                        .putString("lang", portalLang)
                        .apply();
                NewsProvider.Companion.setLanguage(portalLang);
                // updateLocale returns false on API 17 and later, where only recreate() lets
                // attachBaseContext rebuild the context in the new language; returning stops this
                // half-initialised instance from building its views.
                if (!updateLocale(NewsProvider.Companion.getLanguage())) {
                    recreate();
                    return;
                }
            }
        }
        //END: check apt language update

        if (!NewsProvider.Companion.getLanguage().equals(getSystemLanguage(this)))
            updateLocale(NewsProvider.Companion.getLanguage());

        // Views are inflated only after the locale has been settled, so string resources resolve
        // in the chosen language.
        if (MyLog.DEBUG) MyLog.v("FullscreenActivity.onCreate(): App language: " + NewsProvider.Companion.getLanguage());

        setContentView(R.layout.drawer_layout);
        Toolbar toolbar = findViewById(R.id.title);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.app_bar);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        menuFragment = findViewById(R.id.left_drawer);

        // Keeps the toolbar icon as a back arrow whenever page 1 or a topic other than 0 is shown,
        // and the drawer hamburger otherwise.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                // Forwarding the close to the toggle resets the icon to the hamburger, which is
                // wanted only on the first topic's list.
                if (pager.getCurrentItem() == 0 && currentTopic == 0) {
                    super.onDrawerClosed(view);
                }
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Pins the slide offset at 1, the full arrow, while the drawer is open over page 1
                // or a sub-topic, so dragging the drawer does not morph the arrow back.
                if(mDrawerLayout.isDrawerOpen(GravityCompat.START) && (pager.getCurrentItem()==1 || currentTopic>0)) {
                    super.onDrawerSlide(drawerView, 1);
                } else {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Together with the toggle this makes the home button deliver android.R.id.home to
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The pager gets its adapter only in the startup runnable; until then calls that need
        // pagerAdapter must not run.
        pager = findViewById(R.id.pager);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Returns at once; menu, topic arrays and pager adapter are filled in later on the main
        // thread.
        initApplicationAsync();

        if (MyLog.DEBUG)
            MyLog.v("FullscreenActivity.onCreate(): topic=" + currentTopic + ", lang=" + NewsProvider.Companion.getLanguage() + " page: " + pager.getCurrentItem());
    }

    /**
     * Refreshes toolbar title and options menu visibility for the current pager page: the topic
     * title on page 0, the page title on page 1.
     */
    public void updateTitle() {

        switch (pager.getCurrentItem()) {
            case 0:// main menu
                // All four menu items are assigned together in onPrepareOptionsMenu, so one null
                // check covers them.
                if (shareMenuItem != null) {
                    shareMenuItem.setVisible(false);
                    favMenuItem.setVisible(false);
                    fullCompactMenuItem.setVisible(true);
                }
                // While no topic is chosen the title is left as it is; topic 0 shows the app name
                // instead of its own title.
                if (currentTopic != -1) {
                    setTitle(currentTopic == 0 ? getString(R.string.app_name) : topicTitles[currentTopic]);

                    if (notifyMenuItem != null) {
                        // Subscribing to bookmarks makes no sense, so the notification item is
                        // hidden on that topic.
                        notifyMenuItem.setVisible(currentTopic != this.bookmarksTopicId);
                    }
                }
                break;
            case 1:// Show content
                if (shareMenuItem != null) {
                    // page2url is always set by _goToPage before page 1 is shown; a URL starting
                    // with "f" and ending in help.html is taken as the bundled help document.
                    boolean isHelpPage = page2url.startsWith("f") && page2url.endsWith("help.html");
                    fullCompactMenuItem.setVisible(isHelpPage);
                    notifyMenuItem.setVisible(isHelpPage);
                    // Bookmark and share are hidden while the web client is still loading, since
                    // the item they act on may not be known yet.
                    favMenuItem.setVisible(!FullpageWebClient.isLoading());
                    shareMenuItem.setVisible(!FullpageWebClient.isLoading());
                }
                setTitle(page2title);

                // Expands the app bar so the new title is visible after a swipe to content.
                appBarLayout.setExpanded(true);
                break;
        }
    }

    /**
     * Detaches the adapter so the pager drops its fragments, then clears the static instance;
     * static helpers must not be used afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.v("onDestroy()");
        if (pager != null) {
            pager.setAdapter(null);
        }

        context = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle icon in line with the restored drawer state; the null check covers an
        // onCreate that returned early for recreate().
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle redraws its default icon on configuration changes, so on page 1 the arrow is
        // forced back with a full slide offset.
        mDrawerToggle.onConfigurationChanged(newConfig);
        if (pager.getCurrentItem() == 1) {
            mDrawerToggle.onDrawerSlide(mDrawerLayout, 1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so the @Subscribe handlers receive events
        // only while the activity is visible.
        EventBus.getDefault().register(this);

        if (MyLog.DEBUG)
            MyLog.v("onStart(): topic=" + currentTopic + ", lang=" + NewsProvider.Companion.getLanguage());
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A notification tapped while the activity is running arrives here instead of through
        // onCreate; unlike onCreate, its language entry is not looked at.
        super.onNewIntent(intent);

        final Bundle notification = intent.getBundleExtra("un_news_notification");
        if (notification == null) {
            MyLog.e("FullscreenActivity.onNewIntent(): there is no notification in the new intent");
            return;
        }

        // Posting defers navigation until the current callbacks finish, so the activity is fully
        // resumed when the page opens.
        handler.post(new Runnable() {
            @Override
            public void run() {
                goToPage(notification.getString("title"), notification.getString("link"));
            }
        });
    }

    /**
     * After startup, reapplies the locale on old Android versions and reloads the current feed
     * unless it is an embed topic that is still fresh.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Resume before the startup runnable has run would index null topic arrays, so it is
        // skipped.
        if (!initCompleted) {
            MyLog.v("onResume(): topic=" + currentTopic + ", lang=" + NewsProvider.Companion.getLanguage() + " skip, init run");
            return;
        }

        if (!NewsProvider.Companion.getLanguage().equals(getSystemLanguage(this)))
            updateLocale(NewsProvider.Companion.getLanguage());

        // Range check guards against a topic id left over from a different menu, and against
        // topics not loaded.
        if (currentTopic > -1 && topicInternetUrls != null && currentTopic < topicInternetUrls.length) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // Non-embed topics always reload; embed topics reload only after the timeout, e.g.
            // last_time 10000 and now 300000 gives 290000, which exceeds 229200 and reloads.
            if (SystemClock.elapsedRealtime() - prefs.getLong("last_time", 0) > FEED_OBSOLESCENCE_TIMEOUT
                    || !isEmbedTopic(currentTopic)) {
                updateTopic();
            }
        }

        if (MyLog.DEBUG)
            MyLog.v("onResume(): topic=" + currentTopic + ", lang=" + NewsProvider.Companion.getLanguage());
    }

    protected boolean isPaused() {
        return paused;
    }

    /**
     * Saves where the user was so the next start and onResume can decide what to show and whether
     * the feed is stale.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (!initCompleted) return;

        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        // currentTopic of -1 has no URL, so no topic is saved then.
        if (currentTopic >= 0)
            editor.putString("topic_url", topicInternetUrls[currentTopic]);
        editor.putInt("page", pager.getCurrentItem());
        editor.putLong("last_time", SystemClock.elapsedRealtime());
        // commit writes synchronously, so the values are on disk before the activity may be killed
        // in the background.
        editor.commit();

        paused = true;
        if (MyLog.DEBUG)
            MyLog.v("onPause(): topic=" + currentTopic + ", lang=" + NewsProvider.Companion.getLanguage());
    }

    /**
     * Handles the toolbar actions; cases that break fall through to the drawer toggle and then to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // On page 1, web history goes back first; with no history, non-embed topics are
                // reloaded through goToTopic (which also swipes to page 0), embed topics only
                // swipe back.
                if (pager.getCurrentItem() > 0) {
                    if (FullpageWebClient.self.loadHistory())
                        return true;
                    if(!isEmbedTopic(currentTopic))
                        goToTopic(currentTopic);
                    else
                        pager.setCurrentItem(0);
                    return true;
                } else if (currentTopic > 0) {
                    goToTopic(0);
                    return true;
                }
                break;
            case R.id.favorites:
                String url = page2url;
                // The help document has no RssItem, so its bookmark is only an in-memory flag; the
                // toast is chosen before the flag flips.
                if (url.startsWith("f") && url.endsWith("help.html")) {//For Help document
                    if (helpBookmarkState)
                        notifyUser(getResources().getString(R.string.remove_bookmark));
                    else
                        notifyUser(getResources().getString(R.string.new_bookmark));
                    helpBookmarkState = !helpBookmarkState;//Opposite
                    syncBookmarkTitleIcon();
                } else if (url.startsWith("file") && url.endsWith("about.html")) {
                    invokePage(getResources().getString(R.string.app_url));
                } else {
                    final RssItem rssItem = FullpageWebClient.findRssItem();
                    // Bookmarks are keyed by item id; add reports success, and only then are sync,
                    // toast, web archive and analytics triggered.
                    if (!newsProvider.getBookmarks().contains(rssItem.getId())) {
                        if (newsProvider.getBookmarks().add(rssItem)) {
                            checkBookmarksSyncState();
                            notifyUser(getResources().getString(R.string.new_bookmark));

                            if (FullpageWebClient.isWebArchiveSupported()) {
                                FullpageWebClient.saveWebArchive(rssItem);
                            }

                            Map<String, String> log = new HashMap<>();
                            log.put("item_id", rssItem.getLink());
                            log.put("item_name", rssItem.getTitle());
                            log.put("content_type", "story");
                            Analytics.INSTANCE.log("add_bookmark", log);
                        }
                    } else {
                        // A second tap on an already bookmarked item removes it, making the button
                        // a toggle.
                        removeBookmark(rssItem);
                    }
                    syncBookmarkTitleIcon();
                }
                break;
            case R.id.notifications:
                final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                // Flips the stored subscription flag of the current topic, then updates the bell
                // icon from the new flag.
                enableNotifications(currentTopic,!prefs.getBoolean("subscribe_" + topicInternetUrls[currentTopic], false));
                syncTitleWithTopicSubscription(currentTopic);
                break;
            case R.id.share:
                String uri = page2url;
                // Any bundled page whose URL starts with "f" and ends with html shares the app's
                // own URL and help title, not the local file URL.
                if (uri.startsWith("f") && uri.endsWith("html")) {//For Help document
                    // Help document
                    share(getResources().getString(R.string.help_title), getResources().getString(R.string.app_url));

                    Map<String, String> log = new HashMap<>();
                    log.put("item_id", getResources().getString(R.string.app_url));
                    log.put("item_name", getResources().getString(R.string.help_title));
                    log.put("content_type", "app");
                    Analytics.INSTANCE.log("share", log);
                } else {
                    //Check RSS item
                    RssItem rssItem = FullpageWebClient.findRssItem();
                    // Without an RssItem the title and the web view's current URL are shared,
                    // which covers pages opened by a bare link.
                    if (rssItem != null) {
                        share(rssItem);
                    } else {
                        share(FullscreenActivity.context.page2title, FullpageWebClient.self.wv.getUrl());
                    }
                }
                break;
            case R.id.topicViewStyle:
                //For Help document
                if (pager.getCurrentItem() > 0 && page2url != null
                        && page2url.startsWith("f") && page2url.endsWith("help.html")) {
                    //Help page - don't change topic view
                    if (helpViewStyle == -1)
                        helpViewStyle = topicViewStyle;
                    helpViewStyle = (helpViewStyle == 0) ? 1 : 0;
                    syncTitleWithTopicViewStyle(helpViewStyle);
                    notifyUser(getResources().getString(R.string.topicViewStyle));
                } else {
                    //Topics
                    final SharedPreferences.Editor edt = getPreferences(MODE_PRIVATE).edit();
                    // Outside the help page the style flips between 0 and 1 and is persisted, so
                    // it survives restarts through initApplicationAsync.
                    topicViewStyle = (topicViewStyle == 0) ? 1 : 0;
                    edt.putInt("topicViewStyle", topicViewStyle);
                    edt.apply();
                    syncTitleWithTopicViewStyle(topicViewStyle);
                }
                break;
        }

        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Subscribes or unsubscribes at Firebase Cloud Messaging and records the result under
     * "subscribe_" plus the topic argument's URL.
     */
    private void enableNotifications(int topic, boolean subscribe) {
        String topicName = topicInternetUrls[currentTopic].replaceAll("[:/?&=]+", "_");
        if (subscribe){
            try {
                FirebaseMessaging.getInstance().subscribeToTopic(topicName);
                // The flag is written only after subscribeToTopic returns without throwing, so a
                // failed call leaves the stored state unchanged.
                getPreferences(MODE_PRIVATE).edit().putBoolean("subscribe_" + topicInternetUrls[topic], true).commit();
                notifyUser(getResources().getString(R.string.subscribe));

                Map<String, String> log = new HashMap<>();
                log.put("item_id", topicInternetUrls[topic]);
                log.put("item_name", topicTitles[topic]);
                log.put("content_type", "topic");
                Analytics.INSTANCE.log("subscribe", log);
            } catch (Exception e) {
                // Failures are logged only; the user gets no toast in that case.
                MyLog.e("Can't subscribe to topic=" + topicName, e);
            }
        } else {
            try {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
                getPreferences(MODE_PRIVATE).edit().putBoolean("subscribe_" + topicInternetUrls[topic], false).commit();
                notifyUser(getResources().getString(R.string.unsubscribe));

                Map<String, String> log = new HashMap<>();
                log.put("item_id", topicInternetUrls[topic]);
                log.put("item_name", topicTitles[topic]);
                log.put("content_type", "topic");
                Analytics.INSTANCE.log("unsubscribe", log);
            } catch (Exception e) {
                MyLog.e("Can't unsubscribe from topic=" + topicName, e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are inflated here but captured in onPrepareOptionsMenu, which runs before each
        // display.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Captures the menu items, syncs their icons with the current state and may schedule the
     * one-time prompt offering notifications for topic 0.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        favMenuItem = menu.findItem(R.id.favorites);
        notifyMenuItem = menu.findItem(R.id.notifications);
        shareMenuItem = menu.findItem(R.id.share);
        fullCompactMenuItem = menu.findItem(R.id.topicViewStyle);
        syncTitleWithTopicViewStyle(topicViewStyle);
        updateTitle();
        if(currentTopic!=-1) syncTitleWithTopicSubscription(currentTopic);
        SharedPreferences pref = context.getPreferences(MODE_PRIVATE);
        // The topics come from the menu thread; until it is done the prompt waits for a later call.
        if (topicInternetUrls != null && pref.getBoolean("show_help_notifications", true)) {
            // "show_help_notifications_delayed_to" holds a wall-clock time in milliseconds; the
            // prompt is shown only once that time has passed.
            if (pref.getLong("show_help_notifications_delayed_to", 0) < System.currentTimeMillis()) {
                // A user already subscribed to topic 0 never needs the prompt, so it is switched
                // off for good.
                if (!pref.getBoolean("subscribe_" + topicInternetUrls[0], false)) {
                    // The dialog is shown 1000 ms later on the handler, after the menu and first
                    // screen have settled.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(getResources().getString(R.string.help_notifications_welcome) + "\n\n" +
                                    getResources().getString(R.string.help_notifications_instruction) + "\n\n" +
                                    getResources().getString(R.string.help_notifications_enable_top))
                                    .setTitle(getResources().getString(R.string.notify))
                                    .setIcon(R.drawable.ic_notifications_active_blue_24dp);

                            // Add the buttons
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        // "Later" stores now plus 86,400,000 ms (24 × 60 × 60 ×
                                        // 1000), so the next menu preparation a day later asks
                                        // again.
                                        case DialogInterface.BUTTON_NEUTRAL:
                                            // Ask again in a day
                                            pref.edit().putLong("show_help_notifications_delayed_to", System.currentTimeMillis() + 24 * 60 * 60 * 1000).apply();
                                            break;
                                        // "No" disables the prompt permanently.
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pref.edit().putBoolean("show_help_notifications", false).apply();
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            //Subscribe to help page
                                            if (currentTopic != 0)
                                                goToTopic(0);
                                            // goToTopic(0) above sets currentTopic to 0
                                            // synchronously, which enableNotifications relies on
                                            // to build the messaging topic name.
                                            enableNotifications(0, true);
                                            syncTitleWithTopicSubscription(0);
                                            // After a "Yes" the prompt is disabled so it is never
                                            // repeated.
                                            pref.edit().putBoolean("show_help_notifications", false).apply();
                                            break;
                                    }
                                }
                            };

                            builder.setPositiveButton(android.R.string.yes, listener);
                            builder.setNegativeButton(android.R.string.no, listener);
                            builder.setNeutralButton(R.string.later, listener);

                            // Create the AlertDialog
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }, 1000);
                } else {
                    pref.edit().putBoolean("show_help_notifications", false).apply();
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back walks out of the app's levels: web history, then page 0, then an open drawer, then
     * topic 0; only after that does default handling apply.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (pager.getCurrentItem() == 1) {
                    if (FullpageWebClient.self.loadHistory())
                        return true;
                    pager.setCurrentItem(0);
                    return true;
                } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawers();
                    return true;
                } else if (currentTopic > 0) {
                    goToTopic(0);
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Static so any thread can call it; posting moves the toast to the main thread, and toast
     * errors are swallowed.
     */
    public static void notifyUser(final String message) {
        FullscreenActivity.context.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(FullscreenActivity.context, message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

    /**
     * Selects a topic: bookmarks switch the main tab instead, other topics refresh page 0 when
     * needed, load the feed and bring page 0 to the front.
     */
    public void goToTopic(int topic) {
        // Negative ids, such as -1 for no topic, are clamped to topic 0.
        if (topic < 0)
            topic = 0;

        // The bookmarks topic is shown through the tabs fragment, so currentTopic is left
        // unchanged and no feed is loaded here.
        if (topic == this.bookmarksTopicId) {
            EventBus.getDefault().post(new EventSwitchTab(MainTabsFragment.Tab.BOOKMARKS));
            return;
        }

        if (topic != this.currentTopic) {
            Map<String, String> log = new HashMap<>();
            log.put("item_id", topicInternetUrls[topic]);
            log.put("item_name", topicTitles[topic]);
            log.put("content_type", "topic");
            Analytics.INSTANCE.log("view_item_list", log);

            // Page 0 is rebuilt when moving between topic 0 and another topic: 3→0 and 0→5
            // rebuild, 3→5 and -1→0 do not; currentTopic is set first so the adapter sees the new
            // topic.
            if ((this.currentTopic != -1 && topic == 0) || this.currentTopic == 0) {
                this.currentTopic = topic;
                pagerAdapter.invalidate(0);
            }
            syncTitleWithTopicSubscription(topic);
        }

        this.currentTopic = topic;
        // Posting the feed load lets the adapter invalidation finish before EventLoadFeed is sent.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateTopic();
            }
        });
        // When already on page 0 the title is updated now; otherwise the swipe triggers
        // onPageSelected, which updates it.
        if (pager.getCurrentItem() == 0) {
            updateTitle();
        } else {
            pager.setCurrentItem(0, true);
        }
    }

    /**
     * EventBus calls these on the posting thread by default, so the navigation they start runs
     * there.
     */
    @Subscribe
    public void onEvent(EventOpenItem event) {
        goToItem(event.getItem());
    }

    @Subscribe
    public void onEvent(EventOpenLink event) {
        goToPage(event.getTitle(), event.getUrl());
    }

    /**
     * Keeping the item lets the bookmark and share actions work on it later.
     */
    public void goToItem(RssItem item) {
        page2item = item;
        _goToPage(item.getTitle(), item.getLink());
    }

    public void goToPage(String title, String url) {
        // Clearing page2item makes the bookmark icon sync skip pages without an RssItem.
        page2item = null;
        _goToPage(title, url);
    }

    /**
     * Records title and URL, starts the page 1 progress indicator and, on the next handler turn,
     * loads the page and swipes to page 1.
     */
    private void _goToPage(String title, String url) {
        page2title = title;
        // Goes through the private String overload below, which sets the toolbar title.
        if (page2title != null) FullscreenActivity.context.setTitle(page2title);
        page2url = url;

        // Needs pagerAdapter, so this path is only usable after the startup runnable has created
        // it.
        startProgressBar(1);

        // The page2 fields are assigned before this runs, so the load sees the new title and URL.
        handler.post(new Runnable() {
            @Override
            public void run() {
                FullpageWebClient.self.loadPage();
                pager.setCurrentItem(1, true);
            }
        });

        Map<String, String> log = new HashMap<>();
        log.put("item_id", url);
        log.put("item_name", title);
        log.put("content_type", "story");
        Analytics.INSTANCE.log("view_item", log);
    }

    /**
     * Opens the URL in an external app with no title for analytics.
     */
    public void invokePage(String url) {
        invokePage(url, null);
    }

    public void invokePage(String url, String title) {
        Map<String, String> log = new HashMap<>();
        log.put("item_id", url);
        log.put("item_name", title);
        log.put("content_type", "external_link");
        Analytics.INSTANCE.log("view_item", log);

        // Failures such as no app handling the URL are logged and shown as a toast with the
        // exception message.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        } catch (Exception e) {
            MyLog.e("error while opening external url "+url, e);
            notifyUser(e.getLocalizedMessage());
        }
    }

    /**
     * Loads the current topic's feed by URL through EventBus; currentTopic must be a valid index,
     * not -1.
     */
    protected void updateTopic() {
        EventBus.getDefault().post(new EventLoadFeed(topicInternetUrls[currentTopic]));
    }

    @Override
    public void onBackPressed() {
        // Moves the task to the background instead of finishing, so the activity keeps its state.
        moveTaskToBack(true);
    }

    /**
     * Prepares the news provider and view style on the calling thread, then does menu loading,
     * version migration and TLS setup on a new thread before posting the startup runnable.
     */
    public void initApplicationAsync() {
        SharedPreferences prefs = context.getPreferences(MODE_PRIVATE);

        // A provider kept from an earlier call is re-initialised instead of replaced.
        if (this.newsProvider == null)
            this.newsProvider = new NewsProvider().init(this);
        else
            this.newsProvider.init(this);

        topicViewStyle = prefs.getInt("topicViewStyle", topicViewStyle);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs first on the worker thread because the version migration below and the
                // startup runnable both index the topic arrays it fills.
                FullscreenActivity.this.loadMenu();

                // Below API 20 the default HTTPS socket factory is replaced process-wide with
                // OnlyTLSv1SocketFactory; failure is only logged.
                if (Build.VERSION.SDK_INT < 20) {
                    try {
                        HttpsURLConnection.setDefaultSSLSocketFactory(OnlyTLSv1SocketFactory.getInstance());
                    } catch (Exception e) {
                        MyLog.e("init: can't enable TLSv1.1/TLSv1.2 (Android version)", e, true);
                    }
                }

                final SharedPreferences prefs = FullscreenActivity.this.getPreferences(MODE_PRIVATE);

                // Posted to the main thread once migration is done; it wires the drawer and pager,
                // opens the first screen and ends by setting initCompleted.
                final Runnable startup = new Runnable() {
                    @Override
                    public void run() {
                        MenuAdapter adapter = new MenuAdapter(FullscreenActivity.this.menu);
                        Intent startupIntent = FullscreenActivity.this.getIntent();
                        FullscreenActivity.this.menuFragment.setAdapter(adapter);
                        FullscreenActivity.this.menuFragment.setOnChildClickListener(adapter);
                        FullscreenActivity.this.menuFragment.setOnGroupClickListener(adapter);

                        // With no topic yet, startTopic stays -1 only if no "topic_url" was ever
                        // saved, i.e. on a first run; a saved URL always restarts at topic 0.
                        int startTopic = -1;
                        if (FullscreenActivity.context.currentTopic == -1) {
                            FullscreenActivity.this.mDrawerLayout.closeDrawers();
                            if (prefs.getString("topic_url", null) != null)
                                startTopic = 0;
                        }

                        // isEmbedTopic(-1) is false, so the first run builds a non-embed page 0.
                        FullscreenActivity.this.pagerAdapter = new AppPagerAdapter(getSupportFragmentManager(), isEmbedTopic(startTopic));
                        FullscreenActivity.this.pager.setAdapter(FullscreenActivity.this.pagerAdapter);
                        FullscreenActivity.this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {
                                // A page change updates title, menu items and which refresh
                                // indicator is active.
                                FullscreenActivity.this.updateTitle();
                                updateProgressBar();
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });
                        FullscreenActivity.this.pager.setPageTransformer(true, new ViewPager.PageTransformer() {
                            @Override
                            public void transformPage(View page, float positionOffset) {
                                // Only the content page drives the toggle; offsets of 0 or more
                                // mean it is centred or to the right.
                                if (page != AppPagerAdapter.views[1])
                                    return;
                                // Maps the content page's position to the icon: offset 0 (fully
                                // shown) gives slide 1, the arrow; offset 1 (off screen) gives 0,
                                // the hamburger.
                                if (positionOffset >= 0)
                                    FullscreenActivity.this.mDrawerToggle.onDrawerSlide(page, 1.0f - positionOffset);
                            }
                        });
                        // Read now, before the extra is removed at the end of this runnable.
                        Bundle startupNotification = FullscreenActivity.this.getIntent().getBundleExtra("un_news_notification");
                        // First run: topic 0 is set up on a posted runnable while the help page is
                        // opened now; both later steps are posted, so they run in that order.
                        if (startTopic == -1) {
                            FullscreenActivity.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    FullscreenActivity.this.currentTopic = 0;//Help page
                                    FullscreenActivity.this.syncTitleWithTopicSubscription(FullscreenActivity.this.currentTopic);//Take into account possible subscription
                                    FullscreenActivity.this.updateTopic();
                                }
                            });
                            FullscreenActivity.context.goToPage(getResources().getString(R.string.help_title),
                                    getResources().getString(R.string.help_url));
                        } else {
                            FullscreenActivity.context.goToTopic(startTopic);
                            // A topic shown before a language switch opens again, in the new language.
                            String prevLangUrl = startupIntent.getStringExtra("prev_lang_url");
                            if (prevLangUrl != null) {
                                // The old URL is rewritten for the new language and looked up:
                                // ".../en/feed" with prev_lang "en" and language "fr" becomes
                                // ".../fr/feed"; indexOf gives -1 when no topic matches, and only
                                // ids above 0 are opened.
                                int topic = Arrays.asList(FullscreenActivity.this.topicInternetUrls).indexOf(prevLangUrl.replace(
                                        "/" + startupIntent.getStringExtra("prev_lang") + "/", "/" + NewsProvider.Companion.getLanguage() + "/"));
                                if (topic > 0) FullscreenActivity.this.goToTopic(topic);
                                // Removed so a later recreate with the same intent does not jump
                                // to that topic again.
                                startupIntent.removeExtra("prev_lang_url");
                            }
                        }
                        // The bookmark sync check waits 2000 ms so it does not compete with the
                        // first screen loading.
                        FullscreenActivity.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkBookmarksSyncState();
                            }
                        }, 2000);

                        // A launch notification opens its page as an RssItem built from the
                        // bundle, so bookmark and share work on it.
                        if (startupNotification != null) {
                            String pageUrl = startupNotification.getString("link");
                            String pageTitle = startupNotification.getString("title");
                            String pageDescription = startupNotification.getString("description");
                            String imageUrl = startupNotification.getString("icon");
                            // Both link and title must be non-empty, otherwise the notification
                            // only starts the app.
                            if (pageUrl != null && pageUrl.length() > 0 && pageTitle != null && pageTitle.length() > 0) {
                                RssItem page = new RssItem();
                                page.setLink(pageUrl);
                                page.setTitle(pageTitle);
                                page.setDescription(pageDescription != null ? pageDescription : "");
                                // Math.max maps a first-run startTopic of -1 to topic 0's URL as
                                // the item's feed.
                                page.setFeed(new RssFeed(FullscreenActivity.this.topicInternetUrls[Math.max(startTopic, 0)], "utf-8", NewsProvider.Companion.getLanguage()));
                                if (imageUrl != null && imageUrl.length() > 0) {
                                    // The icon becomes an enclosure typed image/jpeg with length
                                    // 0.
                                    page.setEnclosure(new RssItem.Enclosure(imageUrl, "image/jpeg", 0));
                                }
                                FullscreenActivity.this.goToItem(page);
                            }
                        }

                        // Removed so the same intent, kept across recreate, does not reopen the
                        // notification page.
                        startupIntent.removeExtra("un_news_notification");
                        // From here onResume and onPause do their work.
                        FullscreenActivity.this.initCompleted = true;
                    }
                };

                // A stored code of 0 means none was saved yet, so it is only recorded; a different
                // code triggers migration.
                int prevVersionCode = prefs.getInt("versionCode", 0);
                try {
                    int thisVersionCode = FullscreenActivity.context.getPackageManager().getPackageInfo(FullscreenActivity.context.getPackageName(), 0).versionCode;
                    if (prevVersionCode == 0) {
                        prefs.edit().putInt("versionCode", thisVersionCode).commit();
                    } else if (prevVersionCode != thisVersionCode) {
                        if (MyLog.DEBUG) {
                            MyLog.v("New version " + FullscreenActivity.context.getPackageManager().getPackageInfo(FullscreenActivity.context.getPackageName(), 0).versionName + "(" + thisVersionCode + ") installed");
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        // Migrates the older integer "topic" preference to a "topic_url"; an index
                        // beyond the current topics, e.g. 12 with 10 topics, falls back to 0.
                        if (!prefs.contains("topic_url")) {
                            if (prefs.contains("topic")) {
                                int topic = prefs.getInt("topic", 0);
                                if (topic >= FullscreenActivity.this.topicInternetUrls.length) topic = 0;
                                editor.putString("topic_url", FullscreenActivity.this.topicInternetUrls[topic]);
                                editor.remove("topic");
                            }
                        }
                        // Codes below 187 drop the bookmarks index file and the cache; startup
                        // then runs as clearCache's response, and the return keeps it from being
                        // posted twice.
                        if (prevVersionCode < 187) {
                            // drop the old bookmarks index and the cache
                            File bmFile = new File(getFilesDir() + File.separator + "bookmarks.idx");
                            bmFile.delete();
                            MyLog.v("Bookmarks: deleted index file '" + bmFile.getAbsolutePath() + "' " +
                                    "- oldVersion<187 " +
                                    "(new version " + thisVersionCode + ", " +
                                    "oldVersion " + prevVersionCode + ")");
                            // The new code is stored before the cache is cleared, so the migration
                            // runs only once.
                            editor.putInt("versionCode", thisVersionCode).apply();
                            clearCache(startup);
                            return;
                        } else {
                            editor.putInt("versionCode", thisVersionCode).apply();
                        }
                    }
                } catch (Exception e) {
                    // A failed version lookup is logged and startup still runs below.
                    MyLog.e("Error while handle versionCodes: ", e);
                }
                FullscreenActivity.this.handler.post(startup);
            }
        }).start();
    }

    /**
     * Builds the drawer menu and the topic arrays: the home link, items parsed from the XML, a
     * separator, bookmarks, a separator, nine language entries, a separator and the about page.
     */
    public void loadMenu() {
        ArrayList<MenuItem> list = new ArrayList<>();
        Resources rs = context.getResources();

        final ArrayList<String> topicUrlList = new ArrayList<>();
        final ArrayList<String> topicTitleList = new ArrayList<>();
        final ArrayList<Integer> embedTopicList = new ArrayList<>();

        // Added directly to the list, not through the registering children list, so the home link
        // never gets a topic id.
        list.add(new MenuItem(MenuItem.Type.INTERNAL_URL, getResources().getString(R.string.unorg_title), getResources().getString(R.string.home_url)));
        // Local class so the parser can add topics to the enclosing method's lists while reading.
        class ArrayWrapper extends ArrayList<MenuItem> {
            ArrayWrapper(XmlPullParser parser) throws XmlPullParserException, IOException {
                // Skips everything up to the first dict start tag; the document's top-level items
                // are parsed from there with INTERNAL_URL as the default type.
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT)
                    if (!(parser.getEventType() == XmlPullParser.START_TAG
                            && parser.getName().equals("dict")))
                        parser.next();
                    else break;
                addAll(Arrays.asList(load(parser, MenuItem.Type.INTERNAL_URL)));
            }

            /**
             * Parses sibling dict entries until the closing array tag or the document end,
             * recursing for nested arrays, and returns them as menu items of the inherited type
             * unless a key overrides it.
             */
            MenuItem[] load(XmlPullParser parser, MenuItem.Type type) throws XmlPullParserException, IOException {
                // Leaf items of topic or embed type are registered as they are added: their URL
                // and title go into the topic lists and their url becomes the index, so the third
                // topic found carries "2".
                ArrayList<MenuItem> children = new ArrayList<MenuItem>() {
                    @Override
                    public boolean add(MenuItem object) {
                        if (object.sub == null && (object.type == MenuItem.Type.TOPIC || object.type == MenuItem.Type.EMBED_TOPIC)) {
                            topicUrlList.add(object.url);
                            object.url = String.valueOf(topicUrlList.size() - 1);//Id of topic
                            topicTitleList.add(object.title);
                            if (object.type == MenuItem.Type.EMBED_TOPIC)
                                embedTopicList.add(topicUrlList.size()-1);
                        }
                        return super.add(object);
                    }
                };
                // Name of the last key element read; string and array elements are interpreted by
                // it.
                String currentSubkey = "";

                // current MenuItem
                MenuItem.Type ctype = type;
                String curl = "";
                String ctitle = "";
                String ctag = "";
                int cicon = 0;
                MenuItem[] csub = null;
                int cbeginIconId = 0;
                // The closing array tag ends this level; the caller's loop then advances past it.
                while (!(parser.getEventType() == XmlPullParser.END_DOCUMENT
                        || parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("array"))) {

                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        ctag = parser.getName();
                        // A nested array is read one level down, as TOPIC items when the preceding
                        // key was "feeds", otherwise with the current type.
                        if (ctag.equals("array")) {
                            switch (currentSubkey) {
                                case ("feeds"):
                                    ctype = MenuItem.Type.TOPIC;
                                    break;
                            }
                            // Advances past the array start tag so the recursive call does not see
                            // it and recurse again.
                            parser.next();
                            csub = load(parser, ctype);
                        }
                    } else if (parser.getEventType() == XmlPullParser.TEXT) {
                        // Text is attributed to the name of the most recent start tag.
                        if (ctag.equals("key")) {
                            currentSubkey = parser.getText();
                        } else if (ctag.equals("string")) {
                            // The "external", "feed" and "embed" keys set the item type whatever
                            // their string value is.
                            switch (currentSubkey) {
                                case ("external"):
                                    ctype = MenuItem.Type.URL;
                                    break;
                                case ("feed"):
                                    ctype = MenuItem.Type.TOPIC;
                                    break;
                                case ("embed"):
                                    ctype = MenuItem.Type.EMBED_TOPIC;
                                    break;
                                case ("url"):
                                    curl = parser.getText();
                                    break;
                                case ("icon"):
                                    // getIdentifier returns 0 when the drawable does not exist,
                                    // leaving the item without an icon.
                                    cicon = rs.getIdentifier(parser.getText(), "drawable", FullscreenActivity.context.getPackageName());
                                    break;
                                case ("beginIcon"):
                                    // Arabic looks up a mirrored variant by suffix, e.g. "logo"
                                    // becomes "logo_ar".
                                    cbeginIconId = rs.getIdentifier(NewsProvider.Companion.getLanguage().equalsIgnoreCase("ar")
                                                    ? parser.getText() + "_ar"
                                                    : parser.getText(),
                                            "drawable", FullscreenActivity.context.getPackageName());
                                    break;
                                case ("title"):
                                    ctitle = parser.getText();
                                    break;
                            }
                        }
                    } else if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("dict")) {
                        // At the end of a dict an item is emitted: a leaf with URL when no array
                        // was read, otherwise a group with the parsed children.
                        if (csub == null) {
                            // A dict without a title after an earlier item produces the shared
                            // empty item, since the title is reset to null below.
                            if (ctitle == null) {
                                children.add(MenuItem.EMPTY_ITEM);
                            } else {
                                children.add(new MenuItem(ctype, ctitle, curl, cicon, cbeginIconId));
                            }
                        } else children.add(new MenuItem(ctype, ctitle, cicon, csub, cbeginIconId));
                        // Resets per-item state so values do not leak into the next dict,
                        // including the type override.
                        ctype = type;
                        curl = ctitle = null;
                        cicon = 0;
                        cbeginIconId = 0;
                        csub = null;
                    }
                    parser.next();
                }
                return children.toArray(new MenuItem[children.size()]);
            }
        }
        try {
            // A parsing error is logged and the XML items are left out, but the fixed entries
            // below are still added.
            list.addAll(new ArrayWrapper(rs.getXml(R.xml.menu)));
        } catch (Exception e) {
            MyLog.e("Error loading the menu from xml", e);
        }

        list.add(MenuItem.EMPTY_ITEM);

        MenuItem item;
        // Bookmarks are registered as the last topic by hand; the icon is filled when there are
        // saved bookmarks and outlined otherwise.
        this.bookmarks = item = new MenuItem(MenuItem.Type.TOPIC, rs.getString(R.string.bookmarks), this.newsProvider.getBookmarks().url, (context.newsProvider.getBookmarks().size() > 0) ? R.drawable.ic_bookmark_black : R.drawable.ic_bookmark_outline_black, 0);
        // Taken before the add, so it is the index the bookmarks item gets.
        this.bookmarksPos = list.size();
        this.bookmarksTopicId = topicUrlList.size();
        topicUrlList.add(item.url);
        // Like every topic, the bookmarks item carries its topic id as its url.
        item.url = String.valueOf(topicUrlList.size() - 1);
        topicTitleList.add(item.title);
        list.add(item);

        // The topic arrays and embed set are assigned only after the bookmarks topic is added, so
        // their lengths agree.
        this.topicInternetUrls = topicUrlList.toArray(new String[topicUrlList.size()]);
        this.topicTitles = topicTitleList.toArray(new String[topicTitleList.size()]);
        this.embedTopics = new HashSet<>(embedTopicList);
        list.add(MenuItem.EMPTY_ITEM);
        // Language entries are APP items whose url holds the command string "lang" plus the code.
        list.add(new MenuItem(MenuItem.Type.APP, rs.getString(R.string.lang_ar), "lang ar"));
        list.add(new MenuItem(MenuItem.Type.APP, rs.getString(R.string.lang_zh), "lang zh"));
        list.add(new MenuItem(MenuItem.Type.APP, rs.getString(R.string.lang_en), "lang en"));
        list.add(new MenuItem(MenuItem.Type.APP, rs.getString(R.string.lang_fr), "lang fr"));
        list.add(new MenuItem(MenuItem.Type.APP, rs.getString(R.string.lang_ru), "lang ru"));
        list.add(new MenuItem(MenuItem.Type.APP, rs.getString(R.string.lang_es), "lang es"));
        list.add(new MenuItem(MenuItem.Type.APP, rs.getString(R.string.lang_pt), "lang pt"));
        list.add(new MenuItem(MenuItem.Type.APP, rs.getString(R.string.lang_sw), "lang sw"));
        list.add(new MenuItem(MenuItem.Type.APP, rs.getString(R.string.lang_hi), "lang hi"));
        list.add(MenuItem.EMPTY_ITEM);
        list.add(new MenuItem(MenuItem.Type.APP, rs.getString(R.string.about_title), rs.getString(R.string.about_url)));

        // Assigned last, so the menu array is complete before the startup runnable reads it.
        this.menu = list.toArray(new MenuItem[list.size()]);
    }

    /**
     * Saves the new language and recreates the activity; a sub-topic's URL and the old language
     * ride on the intent so startup can reopen the same topic.
     */
    public void switchLanguage(String lang) {
        SharedPreferences.Editor prefs = context.getPreferences(MODE_PRIVATE).edit();
        Intent intent = getIntent();
        if (currentTopic > 0) {
            intent.putExtra("prev_lang_url", topicInternetUrls[currentTopic]);
            intent.putExtra("prev_lang", NewsProvider.Companion.getLanguage());
            // Topic 0 is the starting point after the switch; startup goes to the remapped topic
            // from there.
            currentTopic = 0;
        }

        prefs.putString("lang", lang);
        // apply updates the in-memory preferences at once, so attachBaseContext in the recreated
        // activity already reads the new language.
        prefs.apply();

        // Sent before recreate so subscribers can react to the language change.
        EventBus.getDefault().post(new EventChangeLanguage());

        recreate();
    }

    /**
     * Sets the progress flag of page 0 or 1 and refreshes the indicators; needs the pager adapter.
     */
    public static void startProgressBar(int tab) {
        FullscreenActivity.context.pagerAdapter.progress[tab] = true;
        updateProgressBar();
    }

    public static void stopProgressBar(int tab) {
        FullscreenActivity.context.pagerAdapter.progress[tab] = false;
        updateProgressBar();
    }

    /**
     * Only the current page's refresh layout is driven, from its own flag; a flag set for the
     * other page shows when that page is selected.
     */
    public static void updateProgressBar() {
        if (FullscreenActivity.context.pager.getCurrentItem() == 1) {
            if (FullscreenActivity.context.refreshLayout2 != null) {
                FullscreenActivity.context.refreshLayout2.setRefreshing(FullscreenActivity.context.pagerAdapter.progress[1]);
            }
            return;
        } else {
            if (FullscreenActivity.context.refreshLayout != null) {
                FullscreenActivity.context.refreshLayout.setRefreshing(FullscreenActivity.context.pagerAdapter.progress[0]);
            }
        }
    }

    @Override
    public File getCacheDir() {
        File res;
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ECLAIR)//=7
            res = super.getCacheDir();
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)//=19
            res = this.getExternalCacheDirs()[this.getExternalCacheDirs().length - 1];
        else
            res = this.getExternalCacheDir();
        // External storage may be unavailable, giving null, so the internal cache directory is the
        // fallback.
        return res == null ? super.getCacheDir() : res;
    }

    /**
     * Private String overload that takes precedence over Activity.setTitle for String arguments,
     * setting the toolbar title directly.
     */
    private void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Starts a bookmark sync only if one is needed, checking again on the handler so a sync
     * started meanwhile is not repeated.
     */
    void checkBookmarksSyncState() {
        if (newsProvider.getBookmarks().isSyncNeeded()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (newsProvider.getBookmarks().isSyncNeeded()) {
                        newsProvider.getBookmarks().sync(bookmarksSyncResponse);
                    }
                }
            });
        }
    }

    /**
     * Called when a sync ends, success or not; on the main thread it refreshes the bookmark icon,
     * reloads the bookmarks feed and redraws the drawer row if its icon changed.
     */
    final Bookmarks.SyncResponse bookmarksSyncResponse = new Bookmarks.SyncResponse() {
        @Override
        public void finish(Exception exc) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    syncBookmarkTitleIcon();
                    EventBus.getDefault().post(new EventLoadFeed(newsProvider.getBookmarks().url));
                    // update item in menu
                    if (FullscreenActivity.this.bookmarks != null) {
                        int icon = (FullscreenActivity.this.newsProvider.getBookmarks().size() > 0) ? R.drawable.ic_bookmark_black : R.drawable.ic_bookmark_outline_black;
                        if (FullscreenActivity.this.bookmarks.icon != icon) {
                            FullscreenActivity.this.bookmarks.icon = icon;
                            if (FullscreenActivity.this.bookmarksView != null) {
                                View view = FullscreenActivity.this.bookmarksView.get();
                                if (view != null) {
                                    // Passing the existing row view as convertView makes the
                                    // adapter rebind it in place with the new icon.
                                    FullscreenActivity.this.menuFragment.getExpandableListAdapter().getGroupView(FullscreenActivity.this.bookmarksPos, false, view, null);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Shows which style a tap switches to; the icon for the current style is picked from 0 or 1.
     */
    private void syncTitleWithTopicViewStyle(int topicViewStyle) {
        if (fullCompactMenuItem == null) return;
        if (topicViewStyle == 0) {
            fullCompactMenuItem.setIcon(R.drawable.ic_view_headline_white);
        } else {
            fullCompactMenuItem.setIcon(R.drawable.ic_view_agenda_white);
        }
    }

    /**
     * The bell icon shows the stored subscription flag of the topic; the topic arrays must be
     * loaded.
     */
    private void syncTitleWithTopicSubscription(int topicId) {
        if (notifyMenuItem == null) return;
        SharedPreferences pref = context.getPreferences(MODE_PRIVATE);
        if (pref.getBoolean("subscribe_" + topicInternetUrls[topicId], false)){
            notifyMenuItem.setIcon(R.drawable.ic_notifications_active_white_24dp);
        } else {
            notifyMenuItem.setIcon(R.drawable.ic_notifications_off_white_24dp);
        }
    }

    /**
     * Sets the bookmark icon for page 1: from the in-memory flag on the help page, otherwise from
     * whether page2item is bookmarked.
     */
    void syncBookmarkTitleIcon() {
        if (favMenuItem == null) return;
        if (page2url == null) return;
        if (page2url.startsWith("f") && page2url.endsWith("help.html")) {
            //Help document
            if (helpBookmarkState) {
                favMenuItem.setIcon(R.drawable.ic_bookmark_white);
            } else {
                favMenuItem.setIcon(R.drawable.ic_bookmark_outline_white);
            }
            // Also refreshes title and menu visibility after the help page bookmark toggle.
            updateTitle();
            return;
        }
        if (page2item == null) return;
        if (newsProvider.getBookmarks().contains(page2item.getId())) {
            favMenuItem.setIcon(R.drawable.ic_bookmark_white);
        } else {
            favMenuItem.setIcon(R.drawable.ic_bookmark_outline_white);
        }
    }

    /**
     * Empties the cache directory and re-initialises the news provider behind a blocking progress
     * dialog, then runs response on the main thread.
     */
    private void clearCache(final Runnable response) {
        final FullscreenActivity context = FullscreenActivity.context;
        Runnable processing = new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits at most 4 × 500 ms = 2 s for a running feed download before deleting
                    // files under it.
                    for (int i = 4; context.feedDownloading && i > 0; i--) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                    // Uses the overridden getCacheDir, so external cache storage is the one
                    // emptied when present.
                    FileUtils.emptyDirectory(context.getCacheDir());
                    if (context.newsProvider != null)
                        context.newsProvider.init(context);
                } catch (Exception e) {
                    MyLog.e("error while clear cache", e);
                }
                if (response != null)

                    FullscreenActivity.context.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            response.run();
                        }
                    });

            }
        };
        wait(context.getResources().getString(R.string.wait_message), context.getResources().getString(R.string.wait_clear_cache_caption), processing);
    }


    /**
     * Shows a non-cancelable indeterminate progress dialog on the main thread and runs processing
     * on a new thread, dismissing the dialog when processing returns.
     */
    public static void wait(final String title, final String message, final Runnable processing) {
        FullscreenActivity.context.handler.post(new Runnable() {
            @Override
            public void run() {
                final ProgressDialog barProgressDialog = new ProgressDialog(FullscreenActivity.context);
                barProgressDialog.setTitle(title);
                barProgressDialog.setMessage(message);
                barProgressDialog.setIndeterminate(true);
                barProgressDialog.show();
                barProgressDialog.setCancelable(false);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        processing.run();

                        barProgressDialog.dismiss();
                    }
                }).start();
            }
        });
    }

    /**
     * Dialog by the choice of sharing
     * @param title  title
     * @param url  url
     */
    public static void share(String title, String url) {
        // custom content
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The text is the title, a CRLF and the URL; a chooser lets the user pick the target app,
        // and failures are logged.
        sendIntent.setType("text/plain");
        try {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);  //Fill it with Data
            sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\r\n" + url);  //Fill it with Data
            context.startActivity(Intent.createChooser(sendIntent, "Share '" + title + "'"));
            Map<String, String> log = new HashMap<>();
            log.put("item_id", url);
            log.put("item_name", title);
            log.put("content_type", "external_link");
            Analytics.INSTANCE.log("share", log);
        } catch (Exception e) {
            MyLog.e("share " + url, e);
        }
    }
    /**
     * Shares an item's title and link.
     */
    public static void share(RssItem item) {
        share(item.getTitle(), item.getLink());
    }
    /**
     * Reads the language of the given context's configuration, the first locale of its list on API
     * 24 and later.
     */
    public static String getSystemLanguage(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            //noinspection deprecation
            return context.getResources().getConfiguration().locale.getLanguage();
        }
    }

    /**
     * False for -1 and any id not declared with the "embed" key.
     */
    public boolean isEmbedTopic(int topic) {
        return embedTopics.contains(topic);
    }

    public boolean isBookmarksTopic() {
        return currentTopic == bookmarksTopicId;
    }

    /**
     * Topic 0 is the first topic parsed from the menu XML.
     */
    public boolean isMainTopic() {
        return currentTopic == 0;
    }

    /**
     * Workaround for Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
     * @param lang language to change
     * @return true if not need fix
     */
    private boolean updateLocale(String lang) {
        // On API 17 and later nothing is changed and false is returned, because attachBaseContext
        // sets the locale there.
        if (Build.VERSION.SDK_INT >= 17) return false;
        if (MyLog.DEBUG)
            MyLog.v("FullscreenActivity.updateLocale(): App language: " + NewsProvider.Companion.getLanguage());
        Locale locale = new Locale(lang);
        // Older versions change the process default locale and the shared resources' configuration
        // in place.
        Locale.setDefault(locale);
        if (MyLog.DEBUG)
            MyLog.v("FullscreenActivity.updateLocale(): set language: " + NewsProvider.Companion.getLanguage() + " locale: " + locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());

        return true;
    }

    /**
     * On API 17 and later, runs before onCreate and builds the base context with the saved or
     * system language, so every resource lookup uses it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= 17) {
            String systemLanguage = getSystemLanguage(newBase);
            if (MyLog.DEBUG)
                MyLog.v("FullscreenActivity.attachBaseContext(): system language: " + systemLanguage);

            // If the system language is not supported, "en" is used unless a "lang" preference is
            // saved.
            if (!Constants.INSTANCE.isSupportedLanguage(systemLanguage)) {
                MyLog.e("FullscreenActivity.attachBaseContext(): language '" + systemLanguage + "' not supported, let's use 'en'");
                systemLanguage = "en";
            }

            // Opened by name because getPreferences is not usable before the base context is
            // attached; it is the same file getPreferences uses.
            SharedPreferences prefs = newBase.getSharedPreferences("FullscreenActivity", MODE_PRIVATE);
            String locale = prefs.getString("lang", systemLanguage);
            Locale newLocale = new Locale(locale);
            Locale.setDefault(newLocale);
            if (MyLog.DEBUG)
                MyLog.v("FullscreenActivity.attachBaseContext(): set language: " + locale + " locale: " + newLocale);

            // Keeps NewsProvider's language in step with the locale chosen for the context.
            NewsProvider.Companion.setLanguage(locale);

            // The configuration carries only the locale, and createConfigurationContext applies it
            // over the base context's configuration.
            Configuration conf = new Configuration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocale(newLocale);
            } else {
                //noinspection deprecation
                conf.locale = newLocale;
            }

            super.attachBaseContext(newBase.createConfigurationContext(conf));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    public void removeBookmark(RssItem rssItem) {
        // Acts only when the id was actually removed, then starts a sync, tells the user and logs
        // the removal.
        if (newsProvider.getBookmarks().remove(rssItem.getId())) {
            checkBookmarksSyncState();
            notifyUser(getResources().getString(R.string.remove_bookmark));

            Map<String, String> log = new HashMap<>();
            log.put("item_id", rssItem.getLink());
            log.put("item_name", rssItem.getTitle());
            log.put("content_type", "story");
            Analytics.INSTANCE.log("remove_bookmark", log);
        }
    }

}
