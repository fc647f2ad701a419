/*
 * Describes one drawer menu entry: its kind, title and optional icons, plus either a target string
 * in url or an array of subitems. processClick dispatches on the kind. Topic kinds post a topic
 * switch using url as an index, and URL opens a page. INTERNAL_URL launches a separate calendar
 * app or its store page, or opens an in-app page, while APP switches language or opens a page. It
 * returns true only when dispatch finishes without an exception.
 */
package org.un.mobile.news;

import android.content.Intent;
import android.net.Uri;

public class MenuItem {
    public final String title;
    public int icon = 0;
    public int beginIcon = 0;
    public String url;
    public final Type type;
    /**
     * Non-null only for items built with the subitem constructor; MenuAdapter treats a non-null
     * value as an expandable group.
     */
    public final MenuItem[] sub;
    enum Type {TOPIC, URL, INTERNAL_URL, APP, EMBED_TOPIC}
    public MenuItem(Type type, final String title, int icon, MenuItem[] sub, int beginIcon) {
        this.title = title;
        this.url = null;
        this.type = type;
        this.icon = icon;
        this.sub = sub;
        this.beginIcon = beginIcon;
    }

    public MenuItem(Type type, final String title, final String url, int icon, int beginIcon) {
        this.title = title;
        this.url = url;
        this.type = type;
        this.icon = icon;
        this.sub = null;
        this.beginIcon = beginIcon;
    }

    /**
     * Shared placeholder with no type or title. MenuAdapter renders it as an empty row, and
     * processClick ignores it because its title is null.
     */
    static MenuItem EMPTY_ITEM = new MenuItem();

    public MenuItem() {
        this(null, null, null, 0, 0);
    }

    public MenuItem(Type type, final String title, final String url) {
        this(type, title, url, 0, 0);
    }

    static boolean processClick(MenuItem item) {
        // Null or untitled items return false; an item with a null type fails in the switch, is
        // logged and also returns false.
        if (item == null || item.title == null) {
            return false;
        }
        try {
            switch (item.type) {
                case TOPIC:
                    // Topic switches are posted to the activity handler, so url is parsed later
                    // and a bad number fails outside this try block.
                    FullscreenActivity.context.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            FullscreenActivity.context.goToTopic(Integer.parseInt(item.url));
                        }
                    });
                    return true;
                case EMBED_TOPIC: {
                    FullscreenActivity.context.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            FullscreenActivity.context.goToTopic(Integer.parseInt(item.url));
                        }
                    });
                    return true;
                }
                case URL:
                    FullscreenActivity.context.invokePage(item.url, item.title);
                    return true;
                case INTERNAL_URL:
                    // A url containing "observances" opens the separate calendar package if it is
                    // installed, and otherwise opens its store page.
                    if (item.url.contains("observances")) {
                        Intent intent = FullscreenActivity.context.getPackageManager().getLaunchIntentForPackage("org.un.mobile.calendar");
                        if (intent != null) {
                            // We found the activity now start the activity
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            // Bring user to the market
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("market://details?id=org.un.mobile.calendar"));
                        }
                        FullscreenActivity.context.startActivity(intent);
                    } else {
                        FullscreenActivity.context.goToPage(item.title, item.url);
                    }
                    return true;
                case APP:
                    processApp(item);
                    return true;
            }
        } catch (Exception e) {
            MyLog.e("Can't process click to menu item", e, true);
        }
        return false;
    }

    private static void processApp(MenuItem item) {
        // Language items end with a two-letter code taken from their last two characters, so
        // "langfr" switches to "fr".
        if (item.url.startsWith("lang")) {
            FullscreenActivity context = FullscreenActivity.context;
            String lang = item.url.substring(item.url.length()-2, item.url.length());
            context.switchLanguage(lang);
        } else {
            FullscreenActivity.context.goToPage(item.title, item.url);
        }
    }
}
