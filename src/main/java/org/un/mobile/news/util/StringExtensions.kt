package org.un.mobile.news.util

/**
 * Substring where matching substrings [begin] and [end] are given
 * returns null if no matching substrings found
 * @return null if no matching substrings found within this string
 */
inline fun String.substring(begin: String, end: String): String? {
    val i = indexOf(begin)
    if (i == -1) return null
    // The search for end starts after begin, so they never overlap; only the first begin counts.
    val j = indexOf(end, i + begin.length)
    if (j == -1) return null
    // For example, "a[b]c".substring("[", "]") gives "b".
    return substring(i + begin.length, j)
}
