/*
 * Turns SAX events from an RSS document into RssItem objects and hands each one to an
 * RssReaderHandler. startElement opens an item on "item" and records enclosure attributes,
 * characters collects text, and endElement stores that text on the open item when the closing
 * element's parent is "item". When an item closes with a link, it is passed to addItem. If addItem
 * throws RssBreakException, the handler drains or closes the attached cacheable stream and
 * rethrows. Any other failure closes the stream and ends the parse with a new RssBreakException.
 */
package org.un.rss;

import java.io.IOException;
import java.util.LinkedList;

import org.un.mobile.news.MyLog;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {

    private RssFeed feed;
    private RssItem rssItem = null;
    /**
     * Stack of open element names: pushed in startElement, popped in endElement. After the pop,
     * peek gives the parent of the element being closed.
     */
    LinkedList<String> dom = new LinkedList<String>();
    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * Number of items delivered to addItem in the current document, reset by startDocument. It
     * decides whether a break drains or closes the stream.
     */
    private int counter = 0;
    private RssReaderHandler rHandler;
    /**
     * Set by RssReaderThread only for a network parse that feeds the cache. It is null for cached
     * or uncached parses, and cleared on error and at document end.
     */
    private CacheableInputStream stream = null;

    public RssHandler(final RssReaderHandler readerHandler, final RssFeed feed) {
        this.feed = feed;
        this.rHandler = readerHandler;
    }
    
    public void setReaderHandler(final RssReaderHandler readerHandler) {
        rHandler = readerHandler;
    }

    @Override
    public void startDocument() {
        rssItem = null;
        counter = 0;
    }

    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) {
        // The buffer is replaced at every start tag. A leaf element's text is exactly its
        // characters, while an element with children keeps only text from its last child's start
        // onward.
        stringBuilder = new StringBuilder();
        if (qName.equals("item")) {
            rssItem = new RssItem();
            rssItem.setFeed(feed);
        } else if (qName.equals("enclosure") && rssItem != null) {
            final int urlIndex = atts.getIndex("url");
            final String itemUrl = urlIndex != -1 ? atts.getValue(urlIndex) : "";
            final int typeIndex = atts.getIndex("type");
            final String itemType = typeIndex != -1 ? atts.getValue(typeIndex) : "";
            int length = 0;
            try {
                final int lengthIndex = atts.getIndex("length");
                length = lengthIndex != -1 ? Integer.parseInt(atts.getValue(lengthIndex)) : 0;
            } catch (NumberFormatException e) {}
            rssItem.setEnclosure(new RssItem.Enclosure(itemUrl, itemType, length));
        }
        dom.push(qName);
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
        if (stringBuilder != null) {
            stringBuilder.append(ch, start, length);
        }
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        super.error(e);
        stream = null;
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        stream = null;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // Pop first so peek yields the parent. After the root "rss" is popped the stack is empty,
        // so the method returns before peeking.
        dom.pop();
        if (qName.equals("rss")) {
            return;
        }
        
        // Only direct children of an item are taken. Names are lowercased, so "pubDate" matches
        // "pubdate".
        if (rssItem != null && dom.peek().equals("item")) {
            switch (qName.toLowerCase()) {
            case "title":
                rssItem.setTitle(stringBuilder.toString());
                break;
            case "link":
                rssItem.setLink(stringBuilder.toString());
                break;
            case "pubdate":
                rssItem.setPubDate(stringBuilder.toString());
                break;
            case "description":
                rssItem.setDescription(stringBuilder.toString());
                break;
            }
        }
        // An item without a link is logged and not delivered. It stays in rssItem until the next
        // item start replaces it.
        if (qName.equals("item")) {
            try {
                if (rssItem.getLink() != null) {
                    rHandler.addItem(rssItem);
                    rssItem = null;
                    counter++;
                } else {
                    MyLog.e("RssHandler: skipped empty item in "+feed);
                }
            } catch (final RssBreakException e) {
                // если вышли из rss, но по каким-то причинам
                // не дочитали до конца кэш-файл
                if (stream != null) {
                    try {
                        // If items were already delivered, reading to the end lets
                        // CacheableInputStream save the full download as the new cache. If none
                        // were, closing stops the download without replacing the cache.
                        if (counter > 0) {
                            while (stream.read() != -1) {
                            }
                        } else {
                            stream.close();
                        }
                    } catch (IOException e1) {
                        MyLog.e("error while read stream to before break", e1);
                    }
                }
                throw e;
            } catch (final Exception e) {
                if (MyLog.DEBUG) {
                    MyLog.e("Can't RssReaderHandler.addItem(item)", e);
                }
                //Stop RSS reading
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e1) {
                }
                // Any other failure is turned into a break, which RssReaderThread treats as a
                // normal stop of parsing.
                throw new RssBreakException();
            }
        }
    }
    
    public void setCacheableStream(CacheableInputStream cis) {
        this.stream = cis;
    }

}
