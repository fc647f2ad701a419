/*
 * Receives a feed read's events: start, items, finishCache after the cached copy, error on
 * failure, and finish last.
 */
package org.un.rss;

public interface RssReaderHandler {

    /**
     * Returning false skips the cached copy.
     */
    public boolean start(final RssFeed topic);
    
    public void addItem(final RssItem item) throws RssBreakException;

    public void finishCache(final RssFeed topic);
    
    public void finish(final RssFeed topic);
    
    public void error(final RssFeed topic, final Exception e);
    
}
