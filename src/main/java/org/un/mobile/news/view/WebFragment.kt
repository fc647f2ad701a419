/*
 * Shows one web page inside a fragment. The address comes from the fragment arguments under
 * URL_ARGUMENT, and a WebView loads it with zoom and JavaScript enabled. The SwipeRefreshLayout
 * spinner runs from the start to the finish of each page load, and pulling down reloads the page.
 * Taps on links do not load in this view: shouldOverrideUrlLoading posts an EventOpenLink on the
 * default EventBus for a subscriber to handle. Two internal URL prefixes are the exception and
 * load in place.
 */
package org.un.mobile.news.view

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.greenrobot.eventbus.EventBus
import org.un.mobile.news.R
import org.un.mobile.news.view.util.EventOpenLink

class WebFragment : Fragment() {

    companion object {
        const val URL_ARGUMENT = "url"
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.webpage, container, false)
        val webView = v.findViewById<WebView>(R.id.web_view)

        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        // The marker is added to the end of the default agent string, so the platform's own value
        // stays in front.
        webView.settings.userAgentString = webView.settings.userAgentString + " UNNEWS.MOBILE"

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                v.findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                v.findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = false
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Internal document and frame URLs stay inside the web view
                if (url.startsWith("wyciwyg://") ||
                        url.startsWith("cid:frame-")) {
                    return false
                }

                EventBus.getDefault().post(EventOpenLink(url))
                // Returning true cancels the load in this view, so the link is handled only by
                // whoever receives the event.
                return true
            }
        }

        v.findViewById<SwipeRefreshLayout>(R.id.swipe_layout).apply {
            setOnRefreshListener { webView.reload() }
            setColorSchemeResources(R.color.un_color, R.color.un_color, R.color.un_color)
        }

        // Without a URL argument, the view loads about:blank.
        webView.loadUrl(arguments?.getString(URL_ARGUMENT) ?: "about:blank")
        return v
    }
}
