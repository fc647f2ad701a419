/*
 * Event naming the MainTabsFragment tab to switch to.
 */
package org.un.mobile.news.view.util

import org.un.mobile.news.view.MainTabsFragment

class EventSwitchTab(val tab: MainTabsFragment.Tab)
