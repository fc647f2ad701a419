/*
 * Event carrying the address of a feed to load.
 */
package org.un.mobile.news.view.util

class EventLoadFeed(val url: String)
