/*
 * Defines the view-tag key, a resource id as setTag requires, for page holders.
 */
package org.un.mobile.news.view.util

import org.un.mobile.news.R

internal const val HOLDER_TAG = R.id.layout_view_pager_with_indicator_pager
