/*
 * Groups request failures into one sealed IOException family: bad response bodies, network
 * failures that can tell whether they timed out, and server errors carrying a code. getToastMsg
 * chooses the text to show for any of them.
 */
package com.evmedex.im.model.network

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException

/**
 * exception for request
 */
sealed class ApiException(msg: String, cause: Throwable?) : IOException(msg, cause) {

    class ResponseBodyException(msg: String, cause: Throwable?) : ApiException(msg, cause)

    class NetException(msg: String, cause: Throwable?) : ApiException(msg, cause) {
        fun isTimeout(): Boolean {
            // Only the wrapped cause is checked, so a timeout that was itself wrapped in another
            // exception reports false.
            return cause is TimeoutException || cause is SocketTimeoutException
        }
    }

    class ResponseException(val code: String, msg: String) : ApiException(msg, null)

    /**
     * 获取用于Toast的msg
     * @param defaultMsg String
     * @return String
     */
    fun getToastMsg(defaultMsg: String): String {
        /**
         * Only a ResponseException with a non-blank message shows its own text; every other
         * subtype, and a blank message, falls back to defaultMsg.
         */
        return if (this is ResponseException && !message.isNullOrBlank()) {
            message!!
        } else {
            defaultMsg
        }
    }
}
