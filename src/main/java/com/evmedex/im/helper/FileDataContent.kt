package com.evmedex.im.helper

import android.net.Uri

/**
 * What a FileData is read from: its path (a String), its uri (a Uri) or a Failure, like kotlin.Result.
 * A reader keeps what it made of the content in result; value stays the source.
 */
class FileDataContent<T> private constructor(val value: Any?) {
    class Failure<T>(val exception: Throwable)

    var result: T? = null
        private set

    val isSuccess get() = value !is Failure<*>

    fun setResult(result: T?) {
        this.result = result
    }

    fun getOrNull(): T? = if (isSuccess) result else null

    fun getOrDefault(default: T): T = getOrNull() ?: default

    fun exceptionOrNull() = (value as? Failure<*>)?.exception

    companion object {
        fun <T> path(path: String) = FileDataContent<T>(path)

        fun <T> uri(uri: Uri) = FileDataContent<T>(uri)

        fun <T> failure(exception: Throwable) = FileDataContent<T>(Failure<T>(exception))
    }
}
