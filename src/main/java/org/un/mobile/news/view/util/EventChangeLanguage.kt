/*
 * Event with no data that signals a language change to subscribers.
 */
package org.un.mobile.news.view.util

class EventChangeLanguage()
