/*
 * One feed entry with title, link, publication date, description and an optional enclosure. Its
 * identity is a numeric id derived lazily from the link, and equals and hashCode use only that id.
 * writeXML writes the entry back as an RSS item element, using the owning feed's date format. The
 * feed must be set before a date string is parsed or the item is written.
 */
package org.un.rss;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.Date;

public class RssItem {
    /**
     * A single Date taken when the class loads. Every item without a successfully parsed pubDate
     * shares this value.
     */
    private static Date DEFAULT_TIME = new Date();

    private RssFeed feed;
    private String title;
    private String link = null;
    private Date pubDate = DEFAULT_TIME;
    private String description = "";
    private Enclosure enclosure = null;
    /**
     * Zero means not computed yet. generateId also returns 0 for a null or empty link, so such
     * items recompute on each call.
     */
    private long id = 0;

    public RssFeed getFeed() {
        return feed;
    }

    public void setFeed(RssFeed feed) {
        this.feed = feed;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Drops every "<...>" run, so "<b>UN</b> news" becomes "UN news".
        if (title.indexOf('<') != -1) {
            title = title.replaceAll("<[^>]+>", "");
        }
        this.title = title;
    }

    public Enclosure getEnclosure() {
        return enclosure;
    }

    public void setEnclosure(Enclosure enclosure) {
        this.enclosure = enclosure;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * The first nonzero result is kept, so changing the link afterwards does not change the id.
     */
    public long getId() {
        if (id == 0) {
            id = generateId(link);
        }
        return id;
    }
    
    

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * A string that fails to parse leaves the previous date in place, which is DEFAULT_TIME if
     * none was set.
     */
    public void setPubDate(String pubDateString) {
        try {// Sat, 30 Jul 2011 09:00:00 +0000
            setPubDate(feed.dateFormat.parse(pubDateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description.trim();
    }

    @Override
    public String toString() {
        String s = id + " (" + link;
        if (title != null) {
            // Titles longer than 7 characters show their first 8 plus " ...", so "Security
            // Council" becomes "Security ...".
            s += ", " + (title.length() > 7 ? title.substring(0, 8) + " ..." : title);
        }
        return s+")";
    }

    /**
     * Link and title must be non-null. Link, title and description go inside CDATA, so their text
     * is written without escaping; the enclosure's attributes are escaped.
     */
    public void writeXML(final Writer out) throws IOException {
        out.write("<item>");
        out.write("<link>");
        out.write("<![CDATA[");
        out.write(getLink());
        out.write("]]>");
        out.write("</link>");
        out.write("<title>");
        out.write("<![CDATA[");
        out.write(title);
        out.write("]]>");
        out.write("</title>");
        if (enclosure != null) {
            out.write("<enclosure url=\"");
            out.write(escapeAttribute(enclosure.url));
            out.write("\" type=\"");
            out.write(escapeAttribute(enclosure.type));
            out.write("\" length=\"");
            out.write(String.valueOf(enclosure.length));
            out.write("\"/>");
        }
        out.write("<description>");
        out.write("<![CDATA[");
        out.write(description);
        out.write("]]>");
        out.write("</description>");
        out.write("<pubDate>");
        out.write(feed.dateFormat.format(pubDate));
        out.write("</pubDate>");
        out.write("</item>");
    }
    
    public static long generateId(final String rssUrl) {
        if (rssUrl == null) {
            return 0;
        }
        final int linkLen = rssUrl.length();
        if (linkLen == 0) {
            return 0;
        }
        if (rssUrl.charAt(0) == 'f') {// bookmarks link like
                                        // file://1234343645345.mht
            final int startIndex = rssUrl.lastIndexOf('/') + 1;
            if (startIndex > 0) {
                final int lastIndex = rssUrl.lastIndexOf(".mht");
                if (lastIndex != -1) {
                    return Long.parseLong(rssUrl.substring(startIndex,
                            lastIndex));
                }
            }
            return rssUrl.hashCode();
        }
        // For a news.un.org story link, the path segment before "/story/" is walked backward, and
        // each character is appended as the decimal value of its code minus 23. Digits are then
        // collected from 9 characters past the "/story/" index, skipping slashes and stopping at
        // the first other character. Example: ".../en/story/9912345678" gives "8778" for "en" (n
        // is 110-23, e is 101-23), then "12345678", so the id is 877812345678.
        final int storyInd = rssUrl.indexOf("//news.un.org/");
        if (storyInd != -1) {
            final int storyPathInd = rssUrl.indexOf("/story/", storyInd);
            if (storyPathInd != -1) {
                final StringBuffer str = new StringBuffer(17);
                // path segment before "/story/", encoded as numbers
                for (int i = storyPathInd - 1; i > 0; i--) {
                    final char ch = rssUrl.charAt(i);
                    if (ch != '/') {
                        str.append((byte) (ch - 23));
                    } else {
                        break;
                    }
                }
                int digits = 0;
                for (int i = storyPathInd + 9; i < linkLen; i++) {
                    final char ch = rssUrl.charAt(i);
                    if (ch != '/') {
                        if (!Character.isDigit(ch)) {
                            break;
                        } else {
                            str.append(ch);
                            digits++;
                        }
                    }
                }
                final int size = str.length();
                // More than 7 digits are required. A total of at most 17 characters always fits in
                // a long.
                if ((digits > 7)
                        && (size <= 17)) {
                    return Long.parseLong(str.toString());
                }
            }
        }

        return rssUrl.hashCode();
    }
    
    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        // Items are equal when their ids match, so two links whose ids coincide count as the same
        // item.
        return ((RssItem) other).getId() == getId();
    }

    @Override
    public int hashCode() {
        return Long.valueOf(getId()).hashCode();
    }

    private static String escapeAttribute(final String value) {
        // Escapes &, < and double quotes, which covers text placed inside the double-quoted
        // attributes written above.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Immutable enclosure data. The type is "" when the attribute was missing, so isImage and
     * isAudio both return false in that case.
     */
    public static class Enclosure {
        public final String url, type;

        public final int length;

        public Enclosure(final String url, final String type, final int length) {
            this.url = url;
            this.type = type;
            this.length = length;
        }
        
        public boolean isImage() {
            return type.startsWith("image");
        }
        
        public boolean isAudio() {
            return type.startsWith("audio");
        }
    }
}
