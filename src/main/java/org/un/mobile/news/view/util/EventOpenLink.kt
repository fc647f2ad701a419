/*
 * Event carrying a link to open. WebFragment posts it with the default empty title.
 */
package org.un.mobile.news.view.util

class EventOpenLink(val url: String, val title: String = "")
