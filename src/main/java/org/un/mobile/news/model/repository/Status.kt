/*
 * The three states a Resource can report: done, failed or loading.
 */
package org.un.mobile.news.model.repository

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
