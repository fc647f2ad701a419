/*
 * Drives the full-page article WebView: it loads about:blank first, and when that blank page
 * finishes it clears the WebView history, resets its own history list, and loads either a saved
 * web archive of the current item or its remote URL. Page starts append URL/title pairs and hide
 * the view. When loading passes 70 percent progress, a completion path injects script to hide site
 * chrome, reveals the view, derives the title and item, and refreshes an existing archive for
 * bookmarked items. State is shared through FullscreenActivity.context (page2url, page2title,
 * page2item), the static loading flag and self.
 */
package org.un.mobile.news;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.un.rss.RssFeed;
import org.un.rss.RssItem;

public class FullpageWebClient extends WebViewClient {
    /**
     * Stack of {url, title} pairs that follows the WebView's back navigation. It stays null until
     * the first blank-page load finishes in onPageFinished, which replaces it with a new empty
     * list.
     */
    private ArrayList<String[]> history = null;
    /**
     * Most recently constructed instance; the static saveWebArchive writes from its WebView.
     */
    public static FullpageWebClient self;
    public final WebView wv;
    /**
     * Set when a non-blank page starts or loadHistory begins, and cleared on completion or on an
     * error for the current URL. Being volatile, reads through the static isLoading see the latest
     * write.
     */
    private static volatile boolean loading;
    /**
     * Prefix placed before a PDF link so the document is shown through an online viewer page
     * inside the WebView.
     */
    public static String PDF_VIEWER = "https://drive.google.com/viewerng/viewer?embedded=true&url=";

    public FullpageWebClient(WebView wv) {
        super();
        this.wv = wv;
        self = this;
        // Completion is detected here by progress rather than in onPageFinished. Once a non-blank
        // load passes 70 percent, _onPageFinished runs, and it can run again on later progress
        // updates until it clears loading.
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (loading && newProgress > 70) {
                    _onPageFinished(view, view.getUrl());
                }
            }
        });
    }

    /**
     * Called from page script through the JavaScript interface. It looks up an app string resource
     * by name; on any failure, including an unknown name, it logs and returns the name itself so
     * the page still gets text.
     */
    public static class WebAppInterface {
        @JavascriptInterface
        public String getResourceString(String resourceName) {
            try {
                FullscreenActivity context = FullscreenActivity.context;
                return context.getResources().getString(context.getResources().getIdentifier(resourceName, "string", context.getPackageName()));
            } catch (Exception e) {
                MyLog.e("try to access unknown resource '" + resourceName + "' from page '" + FullscreenActivity.context.page2url + "'" , e);
                return resourceName;
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only links ending in exactly .pdf or .PDF are rerouted. Returning true after loading the
        // viewer URL cancels the original navigation, while false lets the WebView load the link
        // itself.
        if (url.endsWith(".pdf") || url.endsWith(".PDF")) {
            if (!url.startsWith("http://drive.google.com/")) {
                wv.loadUrl(PDF_VIEWER + url);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // URLs starting with "a" (the about:blank placeholder from loadPage) are neither recorded
        // nor hidden.
        if (url.startsWith("a")) {
            return;
        }
        FullscreenActivity.startProgressBar(1);
        // An entry is appended only when the URL differs from the last one, so repeated starts for
        // one URL add it once. The title stored here is the current page2title, which
        // _onPageFinished corrects later.
        if (this.history.isEmpty() || !this.history.get(history.size() - 1)[0].equals(url)) {
            history.add(new String[]{url, FullscreenActivity.context.page2title});
        }
        loading = true;
        FullscreenActivity.context.updateTitle();
        // The page stays hidden until hideHeader's task makes it visible again after the header
        // script has run.
        if (view.getVisibility() != View.INVISIBLE){
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        // Finishing the placeholder is what triggers the real load. Both the WebView and client
        // history are reset so going back cannot reach earlier articles or the blank page.
        if (url.startsWith("a")) {
            view.clearHistory();
            history = new ArrayList<>();
            FullscreenActivity.startProgressBar(1);
            // A bookmarked item with an existing archive file is shown from that file; archives
            // are used only on API 19 and later.
            if (FullscreenActivity.context.page2item != null && isWebArchiveSupported()) {
                File file = new File(FullscreenActivity.context.newsProvider.getBookmarks().getWebArchiveFileName(FullscreenActivity.context.page2item));
                if (file.exists()) {
                    loadWebArchive(file);
                    return;
                }
            }
            view.loadUrl(FullscreenActivity.context.page2url);
        } else {
            // Ordinary pages only stop the progress bar here; the rest of the completion handling
            // runs from the progress callback.
            FullscreenActivity.stopProgressBar(1);
        }
    }

    private void _onPageFinished(WebView view, final String url) {
        // The placeholder is ignored. Completion is also abandoned when the WebView has since
        // moved to another URL, so a stale load never overwrites page2url or history.
        if (url.startsWith("a")) {
            return;
        }
        if (MyLog.DEBUG) MyLog.v("FullpageWebClient.onPageFinished(): " + url);
        String originalUrl = view.getOriginalUrl();
        if (!url.equals(view.getUrl())) {
            if (MyLog.DEBUG) MyLog.v("FullpageWebClient.onPageFinished(): another request was sent(" + view.getUrl() + "), break handling " + url);
            return;
        }
        hideHeader();
        FullscreenActivity.context.page2url = url;
        // After a redirect, the original URL differs from the final one, so entries pushed after
        // the originally requested URL are dropped, keeping at least one. For example, [A, B, C]
        // with originalUrl B becomes [A, B].
        if (!originalUrl.equals(url)) {
            while (history.size() > 1 && !history.get(history.size() - 1)[0].equals(originalUrl)) {
                history.remove(history.size() - 1);
            }
        }
        FullscreenActivity.context.page2item = findRssItem();
        // The title comes from the page when none is set or after in-site navigation (more than
        // one entry). Outside Arabic and Chinese, the text after the first " - " is kept, so "Site
        // - Story" becomes "Story"; without the separator, the whole title is used.
        if (FullscreenActivity.context.page2title == null || history.size() > 1) {
            if (NewsProvider.getLanguage().startsWith("ar") || NewsProvider.getLanguage().startsWith("zh")) {
                FullscreenActivity.context.page2title = view.getTitle();
            } else {
                final int ind = view.getTitle().indexOf(" - ");
                if (ind != -1) {
                    FullscreenActivity.context.page2title = view.getTitle().substring(ind + 3);
                } else {
                    FullscreenActivity.context.page2title = view.getTitle();
                }
            }
            if (FullscreenActivity.context.page2item != null) {
                FullscreenActivity.context.page2item.setTitle(FullscreenActivity.context.page2title);
            }
        }
        // Writes the derived title into the last entry so that loadHistory can restore it later.
        if (history.size() > 0) {
            history.get(history.size() - 1)[1] = FullscreenActivity.context.page2title;
        }
        loading = false;
        FullscreenActivity.stopProgressBar(1);
        FullscreenActivity.context.syncBookmarkTitleIcon();
        FullscreenActivity.context.updateTitle();
        RssItem page2item = FullscreenActivity.context.page2item;
        // For bookmarked items shown from the network rather than a file: URL, an existing archive
        // is replaced by a fresh one; items with no archive file get none.
        if (!url.startsWith("f") && FullscreenActivity.context.newsProvider.getBookmarks().contains(page2item.getId())) {
            File file = new File(FullscreenActivity.context.newsProvider.getBookmarks().getWebArchiveFileName(page2item));
            if (file.exists()) {
                file.delete();
                saveWebArchive(FullscreenActivity.context.page2item);
                MyLog.v("saved new web-archive for " + page2item + ", " + page2item.getLink());
            }
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (url.startsWith("a")) {
            return;
        }
        hideHeader();
    }

    /**
     * On pages that pass isUN, script hides the header, navigation, subscribe, audio and share
     * blocks, and the view is then made visible; other pages are revealed at once through post.
     */
    private void hideHeader() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (wv.getVisibility() != View.VISIBLE) {
                    wv.setVisibility(View.VISIBLE);
                }
            }
        };
        if (isUN(wv.getUrl())) {
            // API 19+ runs the script with evaluateJavascript and reveals the view 51 ms after the
            // result callback. Older versions inject it as a javascript: URL, which has no
            // callback, so the reveal is just delayed 71 ms.
            if (Build.VERSION.SDK_INT >= 19 ) {
                String js = "(function(){"
                        + "document.getElementById('brand-bar').style.display='none';"
                        + "document.getElementById('navbar').style.display='none';"
                        + "document.getElementById('block-unnews-blocks-unnews-subscribe-link').style.display='none';"
                        + "document.getElementById('block-unnews-blocks-unnews-audio-hub-link').style.display='none';"
                        + "var share = document.getElementById('block-unnews-node-story-social-share');"
                        + "if(share!=null){"
                        + "share.style.display='none';"
                        + "} else {"
                        + "var shares = document.getElementsByClassName('sharethis-wrapper');"
                        + "for(var i=0;i<shares.length;i++){"
                        + "shares.item(i).style.display='none';"
                        + "};}"
                        + "document.getElementsByClassName('social-media').item(0).style.display='none';"
                        + "})()";

                wv.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(final String value) {
                        wv.postDelayed(task,51);
                    }
                });
            } else {
                String js = "javascript:(function(){"
                        + "document.getElementById('brand-bar').style.display='none';"
                        + "document.getElementById('navbar').style.display='none';"
                        + "document.getElementById('block-unnews-blocks-unnews-subscribe-link').style.display='none';"
                        + "document.getElementById('block-unnews-blocks-unnews-audio-hub-link').style.display='none';"
                        + "var share = document.getElementById('block-unnews-node-story-social-share');"
                        + "if(share!=null){"
                        + "share.style.display='none';"
                        + "} else {"
                        + "var shares = document.getElementsByClassName('sharethis-wrapper');"
                        + "for(var i=0;i<shares.length;i++){"
                        + "shares.item(i).style.display='none';"
                        + "};}"
                        + "document.getElementsByClassName('social-media').item(0).style.display='none';"
                        + "})()";
                wv.loadUrl(js);
                wv.postDelayed(task, 71);
            }
        } else {
            wv.post(task);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only errors for the URL currently shown are reported to the user and end loading; others
        // are only logged. Descriptions containing "DIS" show the localized no-internet message
        // instead of the raw text.
        if (failingUrl.equals(view.getUrl())) {
            if (description.contains("DIS")) {
                FullscreenActivity.notifyUser(view.getContext().getString(R.string.no_internet));
            } else {
                FullscreenActivity.notifyUser(description);
            }
            loading = false;
            FullscreenActivity.stopProgressBar(1);
        }
        // On API 19 and below, a failed SSL handshake hands the failing URL to invokePage after
        // switching the pager to page 0.
        if (Build.VERSION.SDK_INT <= 19 && errorCode == ERROR_FAILED_SSL_HANDSHAKE) {
            FullscreenActivity.context.pager.setCurrentItem(0);
            FullscreenActivity.context.invokePage(failingUrl,
                    FullscreenActivity.context.page2title);
        }
        MyLog.e("Error while loading page " + view.getUrl() + ": " + description + "(" + errorCode + ")");
    }

    public static boolean isLoading() {
        return loading;
    }

    public boolean loadHistory() {
        // Steps back one page, which needs at least two entries and a WebView back entry. The
        // current entry is dropped and page2url/page2title are restored from the previous one.
        // That entry is dropped too because goBack's onPageStarted appends it again with the
        // restored title, so [A, B, C] ends as [A, B].
        if (history != null && history.size() >= 2 && wv.canGoBack()) {
            history.remove(history.size() - 1);
            FullscreenActivity.context.page2url = history.get(history.size() - 1)[0];
            FullscreenActivity.context.page2title = history.get(history.size() - 1)[1];
            history.remove(history.size() - 1);
            loading = true;
            wv.goBack();
            return true;
        } else {
            return false;
        }
    }

    public void loadPage() {
        // Any running load is stopped, then about:blank is loaded; the real URL in page2url loads
        // when the blank page finishes, so page2url and page2item must be set before this call.
        if (loading) {
            wv.stopLoading();
        }
        wv.loadUrl("about:blank");
    }

    public void reload() {
        // The current entry is dropped because the reload's onPageStarted adds it back. Pages
        // shown from a local archive (URL starting "fi") are reloaded from the item's remote link
        // instead.
        if (history != null && history.size()>0) {
            history.remove(history.size() - 1);
        }
        if (wv.getUrl().startsWith("fi")) {
            wv.loadUrl(findRssItem().getLink());
        } else {
            wv.reload();
        }
    }

    private void loadWebArchive(File file) {
        try {
            // page2url becomes the archive's file: URL; if the conversion throws, the item's
            // remote link is used instead.
            FullscreenActivity.context.page2url = file.toURI().toURL().toString();
        } catch (Exception e) {
            MyLog.e("Error while load web-archive '" + file.getAbsolutePath() + "' instead of remote page '" + FullscreenActivity.context.page2item.getLink() + "'", e);
            FullscreenActivity.context.page2url = FullscreenActivity.context.page2item.getLink();
        }
        wv.loadUrl(FullscreenActivity.context.page2url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    public static void saveWebArchive(final RssItem item) {
        // Writes the current contents of self's WebView to the item's archive path asynchronously.
        // The callback value is null on failure; on success the elapsed time is logged in seconds,
        // so 1234 ms prints as 1.234.
        final long start = System.currentTimeMillis();
        final String path = FullscreenActivity.context.newsProvider.getBookmarks().getWebArchiveFileName(item);
        self.wv.saveWebArchive(path, false, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (value == null) {
                    MyLog.e("Error saving web-archive for " + item.getLink() + ", current url=" + self.wv.getUrl());
                } else {
                    if (MyLog.DEBUG) MyLog.v("Saved web-archive for " + item.getLink() + " to '" + path + "' " + String.format("%.3f",(System.currentTimeMillis() - start) / 1000.0) + " sec");
                }
            }
        });
    }

    public static boolean isWebArchiveSupported() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static RssItem findRssItem() {
        // The current item is reused when its id equals the id generated from page2url. Otherwise
        // a new item is built for the current URL and title, tied to a feed for the current
        // topic's URL (topic 0 when currentTopic is not positive), stored as page2item and
        // returned.
        if (FullscreenActivity.context.page2item != null && RssItem.generateId(FullscreenActivity.context.page2url) == FullscreenActivity.context.page2item.getId()) {
            return FullscreenActivity.context.page2item;
        }
        RssItem item = new RssItem();
        final int topic = FullscreenActivity.context.currentTopic > 0 ? FullscreenActivity.context.currentTopic : 0;
        RssFeed feed = new RssFeed(
                FullscreenActivity.context.topicInternetUrls[topic],
                "utf-8",
                NewsProvider.getLanguage());
        item.setFeed(feed);
        item.setTitle(FullscreenActivity.context.page2title == null ? "" : FullscreenActivity.context.page2title);
        item.setPubDate(new Date());
        item.setLink(FullscreenActivity.context.page2url);
        item.setDescription("");
        FullscreenActivity.context.page2item = item;
        return item;
    }

    public static boolean isUN(String url) {
        // This prefix test decides whether hideHeader injects its script.
        return url.startsWith("https://news.un.");
    }
}
