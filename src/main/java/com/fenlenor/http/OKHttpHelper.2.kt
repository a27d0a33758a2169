package com.fenlenor.http

import java.io.InputStream
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal fun Request.params(): List<Pair<String, String>> {
    return when (method) {
        "GET" -> {
            val urlBuilder = url
            val queryParameterNames = urlBuilder.queryParameterNames
            // The names are a set, so a repeated key yields only its first value; a key with no
            // value maps to "".
            if (queryParameterNames.isNotEmpty()) queryParameterNames.map { key ->
                val value = urlBuilder.queryParameter(key) ?: ""
                key to value
            } else {
                listOf()
            }
        }
        "POST" -> {
            val formBody = body
            if (formBody is FormBody) {
                val paramsList = mutableListOf<Pair<String, String>>()
                for (i in 0 until formBody.size) {
                    // Form pairs stay percent-encoded, unlike the decoded GET values.
                    paramsList.add(formBody.encodedName(i) to formBody.encodedValue(i))
                }
                paramsList
            } else {
                listOf()
            }
        }
        else -> listOf()
    }
}

fun Response.clone(): Response {
    val response = this
    val body = response.body
    if (body != null) {
        val source = body.source()
        val buffer = source.buffer
        // Cloning the Okio buffer copies only the bytes already buffered and leaves the original
        // body unread, so both responses can still be consumed.
        val clonedBody = buffer.clone()
        val responseBuilder = response.newBuilder()
        val newResponseBody = ResponseBody.create(body.contentType(), clonedBody.size, clonedBody)
        return responseBuilder.body(newResponseBody).build()
    }
    // A response with no body is returned as is, not copied.
    return response
}



/** 取消指定请求 */
fun OkHttpClient.cancel(tag: String) {
    dispatcher.queuedCalls()
        .plus(dispatcher.runningCalls())
        .filter { it.request().tag() == tag && !it.isCanceled }
        .forEach {
            it.cancel()
        }
}

/** 取消所有请求 */
fun OkHttpClient.cancelAll() {
    dispatcher.queuedCalls().plus(dispatcher.runningCalls()).forEach { it.cancel() }
}



@Throws(
    IOException::class,
    KeyManagementException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    CertificateException::class
)
fun OkHttpClient.setSSLSocketFactory(vararg certificates: InputStream): OkHttpClient {
    val (factory, trustManager) = OKHttpHelper.createSSLSocketFactory(*certificates)
    // This returns a new client; the receiver keeps its old socket factory.
    return newBuilder()
        .sslSocketFactory(factory, trustManager)
        .build()
}

/** 挂起协程等待请求响应 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            cont.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            cont.resume(response)
        }
    })
    // A canceled coroutine also cancels the call.
    cont.invokeOnCancellation {     //挂起协程一旦被取消，立即取消请求
        if (!isCanceled) cancel()
    }
}
