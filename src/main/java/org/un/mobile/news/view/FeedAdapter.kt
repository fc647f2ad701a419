package org.un.mobile.news.view

private const val VIDEO_ITEM_POSITION = 1

/**
 * Start and end positions bounding the big-item range.
 */
private const val BIG_ITEM_POSITION_START = 7

private const val BIG_ITEM_POSITION_END = 11
