/*
 * One worker per feed that runs reads one after another. start launches a thread unless one is
 * already running, in which case the handler is queued and later served on the same thread. Each
 * run calls the handler's start and reuses one parser and RssHandler across runs, which is
 * possible because runs never overlap. A run parses the cached copy if it exists and is allowed,
 * then parses the network stream through a CacheableInputStream so the cache is refreshed, and
 * finally calls finish.
 */
package org.un.rss;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.un.mobile.news.MyLog;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

final class RssReaderThread {
    
    final RssFeed feed;
    private RssHandler handler;
    private Thread thread = null;
    /**
     * Handlers queued while a run is in progress, guarded by this object's monitor.
     */
    private final ArrayList<RssReaderHandler> waiting = new ArrayList<RssReaderHandler>();
    private SAXParserFactory factory = null;
    private SAXParser parser;
    private XMLReader reader;
    
    RssReaderThread(final RssFeed feed) {
        this.feed = feed;
    }
    
    void start(final RssReaderHandler readerHandler) {
        synchronized (this) {
            // A request during a running read waits for it; then each waiting request gets a run
            // of its own, with its own handler.
            if (thread != null) {
                waiting.add(readerHandler);
                return;
            }
            thread = new Thread(new Runnable() {
                // Not final, because after each run it is replaced by the next queued handler.
                private RssReaderHandler handler = readerHandler;

                public void run() {
                    process(handler);
                    // The queue check and the clearing of thread happen under the same lock. A
                    // concurrent start either queues before the check or sees thread as null and
                    // launches a new thread.
                    synchronized (RssReaderThread.this) {
                        if (waiting.isEmpty()) {
                            thread = null;
                            return;
                        } else {
                            handler = waiting.remove(0);
                        }
                    }
                    // Each queued handler adds one stack frame, and the chain ends when the queue
                    // is empty.
                    run();
                }
            });
            thread.start();
        }
    }
    
    private void process(final RssReaderHandler rHandler) {
        final String topicUrl = feed.url;
        try {
            boolean skipCache = rHandler.start(feed) == false;
            // file URLs never read or write the cache.
            if (topicUrl.startsWith("file")) {
                skipCache = true;
            }
            
            // The first run builds the parser and handler. Later runs only swap the
            // RssReaderHandler on the existing RssHandler.
            if (factory == null) {
                factory = SAXParserFactory.newInstance();
                parser = factory.newSAXParser();
                reader = parser.getXMLReader();
                // feeds come from the network, so external entities are not resolved
                try {
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // parser does not support these features
                }
                handler = new RssHandler(rHandler, feed);
                reader.setContentHandler(handler);
            } else {
                handler.setReaderHandler(rHandler);
            }
                       
            InputStream stream = null;
            
            if (skipCache == false) {
                final File cacheFile = new File(RssReader.getFeedCachePath(feed));
                if (cacheFile.exists()) {
                    //try to update feed from cache
                    if (MyLog.DEBUG) MyLog.v("load topic '"+feed+"' from cache '"+cacheFile.getAbsolutePath()+"'");
                    InputSource is = null;
                    try {

                        is = new InputSource(new FileInputStream(cacheFile));
                        is.setEncoding(feed.encoding);
                        
                        // No cacheable stream is attached while the cache is parsed, so a break
                        // here does not drain any download.
                        handler.setCacheableStream(null);
                        reader.parse(is);
                        
                        rHandler.finishCache(feed); // show data from cache
                    } catch (Exception e) {
                        // A break from addItem ends only the cached copy, which is still shown.
                        if (e instanceof RssBreakException) {
                            rHandler.finishCache(feed);
                        } else {
                            MyLog.e("RssReaderThread.process() - error while reading cache", e);
                        }
                    } finally {
                        // The cache file stream is closed whether or not its parse succeeded.
                        if (is != null) is.getByteStream().close();
                    }
                }
                // The download runs even after cached items were shown. Its bytes replace the
                // cache file only when it is read to the end with content.
                stream = new CacheableInputStream(new URL(topicUrl).openStream(), cacheFile);
                handler.setCacheableStream((CacheableInputStream) stream);
            } else {
                stream = new URL(topicUrl).openStream();
                handler.setCacheableStream(null);
            }

            try {
                InputSource source = new InputSource(stream);
                source.setEncoding(feed.encoding);
                reader.parse(source); // parsing rss
            } catch (RssBreakException e) {
                if (MyLog.DEBUG) MyLog.v("break parsing rss " + topicUrl);
            } finally {
                stream.close();
            }
        } catch (final Exception ex) {
            // Failures such as an unreachable URL or a parser that cannot be built reach the
            // handler's error, followed by finish.
            MyLog.e("RssReaderThread.process()", ex);
            if (rHandler != null) rHandler.error(feed, ex);
        } finally {
            if (rHandler != null) rHandler.finish(feed);
        }
    }
}
