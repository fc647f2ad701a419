/*
 * A SAXException subtype thrown to stop a feed parse early.
 */
package org.un.rss;

import org.xml.sax.SAXException;

public class RssBreakException extends SAXException {

}
