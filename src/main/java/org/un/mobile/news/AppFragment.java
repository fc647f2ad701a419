/*
 * Builds the view for one pager page chosen by the "page" argument. For page 1 it inflates a
 * WebView with zoom, JavaScript and an extended user-agent, wires it to FullpageWebClient and to a
 * swipe-to-refresh layout stored on FullscreenActivity.context, and records the view in the static
 * AppPagerAdapter.views slot. onDestroyView clears those static slots and references so they do
 * not outlive the view. onStart and onStop pair EventBus registration with the visible lifecycle.
 */
package org.un.mobile.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.un.mobile.news.view.util.EventLoadFeed;

public class AppFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getting the arguments to the Bundle object
        int page = 0;
        Bundle data = getArguments();

        // Without arguments, page stays 0 and the fragment ends up returning a null view.
        if (data != null) {
            page = data.getInt("page");
        }

        View r = null;

        // only the full page (page 1) has its own layout; page 0 keeps a null view
        if (page == 1) {
            r = inflater.inflate(R.layout.webpage, container, false);

            final WebView webView = r.findViewById(R.id.web_view);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // Appends a marker to the WebView's default user-agent rather than replacing it.
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " UNNEWS.MOBILE");
            if (MyLog.DEBUG)
            {
                MyLog.v("create WebView for full page, user-agent: " + webView.getSettings().getUserAgentString());
            }

            webView.setWebViewClient(new FullpageWebClient(webView));

            // Exposes this object to page JavaScript under the name unnewsappandroid, which
            // depends on JavaScript having been enabled above.
            webView.addJavascriptInterface(new FullpageWebClient.WebAppInterface(), "unnewsappandroid");

            // The swipe layout is kept on the shared activity so other classes can reach it, and
            // it is replaced each time this view is created.
            FullscreenActivity.context.refreshLayout2 = r.findViewById(R.id.swipe_layout);
            FullscreenActivity.context.refreshLayout2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reloads through the static FullpageWebClient.self, which onDestroyView sets
                    // back to null.
                    FullpageWebClient.self.reload();
                }
            });
            FullscreenActivity.context.refreshLayout2.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
                @Override
                public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                    // the PDF viewer handles its own scrolling, so pull-to-refresh stays off there
                    if (webView.getUrl().startsWith(FullpageWebClient.PDF_VIEWER))
                    {
                        return true;
                    }
                    // Otherwise a pull starts a refresh only when the page is scrolled to its very
                    // top, where scrollY is 0.
                    return webView.getScrollY() > 0;
                }
            });

            FullscreenActivity.context.refreshLayout2.setColorSchemeResources(R.color.un_color,
                    R.color.un_color,
                    R.color.un_color);
        }

        // Stores the view, or null for page 0, in the slot indexed by page; views has two entries,
        // so page must be 0 or 1.
        AppPagerAdapter.views[page] = r;
        return r;
    }



    @Override
    public void onDestroyView() {
        Bundle data = getArguments();
        int page = data.getInt("page");

        // Page 0 also drops the static empty-content widgets that belong to its view.
        if (page == 0)
        {
            AppPagerAdapter.views[0] = null;

            AppPagerAdapter.emptyContentImage = null;
            AppPagerAdapter.emptyContentView = null;
            AppPagerAdapter.emptyContentMessage = null;
        }
        else if (page == 1)
        {
            AppPagerAdapter.views[1] = null;
            // Drops the static client reference together with the view it served.
            FullpageWebClient.self = null;
        }
        super.onDestroyView();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop ties the subscription to the visible
        // period; EventBus requires at least one @Subscribe method, which onEvent supplies.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onEvent(EventLoadFeed pojo){
    }
}
