/*
 * Event carrying one RssItem to be opened by its subscriber.
 */
package org.un.mobile.news.view.util

import org.un.rss.RssItem

class EventOpenItem(val item: RssItem)
