/*
 * Reads characters until the delimiter or end of stream, dropping the delimiter; an empty field
 * between two delimiters returns null, the same as end of stream.
 */
package org.un.mobile.news.util

import java.io.BufferedReader

fun BufferedReader.readLine(delimiter: Char): String? {
    var c = read()
    val builder = StringBuilder()
    while (c > 0 && c != delimiter.toInt()) {
        builder.append(c.toChar())
        c = read()
    }
    return if (builder.length == 0) null else builder.toString()
}
