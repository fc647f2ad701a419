/*
 * Declares three module-internal integer constants for feed item positions.
 */
package org.un.mobile.news.view

internal const val VIDEO_ITEM_POSITION = 1

internal const val BIG_ITEM_POSITION_START = 7

internal const val BIG_ITEM_POSITION_END = 11
