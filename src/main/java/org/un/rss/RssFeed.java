/*
 * Describes one feed by its URL, encoding and language. It also holds two date formats: one chosen
 * by language to show days to the user, and one fixed English "EEE, dd MMM yyyy HH:mm:ss Z" format
 * that RssItem uses to parse and write pubDate.
 */
package org.un.rss;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class RssFeed {
    
    public RssFeed(String topicUrl, String topicEncoding, String topicLang) {
        this.lang = topicLang;
        this.url = topicUrl;
        this.encoding = topicEncoding;
        // topicLang must be non-null. "zh" gets a year-month-day pattern, "ar" gets M/d/yyyy in
        // the English locale, and any other language gets d MMM yyyy in the default locale.
        if (lang.equals("zh")) {
            viewDayFormat = new SimpleDateFormat("yyyy年MM月dd日");
        } else {
            if (lang.equals("ar")) {
                viewDayFormat = new SimpleDateFormat("M/d/yyyy",Locale.ENGLISH);
            } else {
                viewDayFormat = new SimpleDateFormat("d MMM yyyy");
            }
        }
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    }
    private String title = null;
    public final String lang;
    public final String url;
    public final String encoding;
    public final SimpleDateFormat viewDayFormat;
    protected final SimpleDateFormat dateFormat;
    
    @Override
    public String toString() {
        return  " topic "+ url + "(lang = " +  lang + ")";
    }
    
    public boolean isBookmarks() {
        return url.startsWith("f");
    }
}
