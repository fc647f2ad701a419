/*
 * Wraps a value with a Status, an optional message and an optional cause; the companion factories
 * fill in the status and leave unused fields null.
 */
package org.un.mobile.news.model.repository

/**
 * A generic class that is used by entities to store the state of a network bound resource
 */

data class Resource<out T> (
    val status: Status,
    val data: T?,
    val message: String?,
    val exception: Throwable? = null
) {


    companion object {

        const val ERROR_UNKNOWN = "unknown error"

        fun <T> success(data: T? = null): Resource<T> {
            return Resource(Status.SUCCESS, data, null)
        }

        fun <T> error(msg: String = ERROR_UNKNOWN, data: T? = null): Resource<T> {
            return Resource(Status.ERROR, data, msg)
        }

        /**
         * A null exception falls back to the unknown error message; otherwise the message comes
         * from the throwable and may itself be null.
         */
        fun <T> error(exception: Throwable?, data: T? = null): Resource<T> {
            return exception?.let {
                Resource(Status.ERROR, data, it.message, it)
            } ?: error(ERROR_UNKNOWN, data)
        }

        fun <T> loading(data: T? = null, msg: String? = null): Resource<T> {
            return Resource(Status.LOADING, data, msg)
        }

    }
}
