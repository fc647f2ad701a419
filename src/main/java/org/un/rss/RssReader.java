/*
 * Entry point for reading feeds. It keeps one RssReaderThread per topic URL in a small map that
 * evicts the oldest insertion, so repeated reads of a URL reuse the same worker, parser and
 * RssFeed. It also builds cache file paths under a directory that the constructor stores in a
 * static field shared by all instances and static helpers.
 */
package org.un.rss;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.un.mobile.news.MyLog;

public class RssReader {

    private static final int THREADS_CACHE_SIZE = 3;

    private static final CachedHashMap<String, RssReaderThread> cachedThreads = new CachedHashMap<String, RssReaderThread>(
            THREADS_CACHE_SIZE);

    /**
     * Static field, so the most recently constructed reader's directory applies to every path
     * helper. It is null until the first construction.
     */
    private static String cacheDirPath = null;

    public RssReader(final File cacheDir) {
        cacheDirPath = cacheDir.getAbsolutePath();
    }

    public RssFeed read(final String topicUrl, final String topicLang, final String topicEncoding,
            final RssReaderHandler handler) {
        RssReaderThread thread = null;
        synchronized (cachedThreads) {
            // A reused worker keeps the RssFeed from its creation, so the lang and encoding passed
            // in later calls for the same URL are ignored.
            thread = cachedThreads.get(topicUrl);
            if (thread != null) {
                if (MyLog.DEBUG) {
                    MyLog.v("RssReader.read: reuse thread " + thread + " for '" + topicUrl + "' size="
                            + cachedThreads.size());
                }
            } else {
                thread = new RssReaderThread(new RssFeed(topicUrl, topicEncoding, topicLang));
                cachedThreads.put(topicUrl, thread);
                if (MyLog.DEBUG) {
                    MyLog.v("RssReader.read: create thread " + thread + " for '" + topicUrl + "' size="
                            + cachedThreads.size());
                }
            }
        }
        // Called outside the map lock; RssReaderThread.start synchronizes on the worker itself.
        thread.start(handler);
        return thread.feed;
    }

    public static String getCacheDirPath() {
        return cacheDirPath;
    }

    public static String getImageCachePath(final RssItem item, final int viewStyle) {
        return cacheDirPath + "/" + item.getId() + "_" + viewStyle + ".jpg";
    }

    public static String getNoImageCachePath(final RssItem item) {
        return cacheDirPath + "/" + item.getId() + ".noimage";
    }

    public static String getFeedCachePath(RssFeed feed) {
        // Language and URL hash are joined without a separator, so lang "en" and hash -123 give
        // "en-123.xml".
        return cacheDirPath + File.separator + feed.lang + feed.url.hashCode() + ".xml";
    }

    @SuppressWarnings("serial")
    private static class CachedHashMap<K, V> extends HashMap<K, V> {
        private final ArrayList<K> _keys;

        private final int _size;

        public CachedHashMap(final int size) {
            _keys = new ArrayList<K>(size);
            _size = size;
        }

        @Override
        public V put(K key, V val) {
            if (_keys.size() > _size) {
                remove(_keys.get(0));
                _keys.remove(0);
            }
            _keys.add(key);
            return super.put(key, val);
        }
    }
}
