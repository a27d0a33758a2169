/*
 * Holds two Request implementations that return a URL's whole body as bytes. Both throw
 * IllegalStateException through error on a non-success status. URLConnectionRequest uses
 * HttpURLConnection and handles one 301, 302 or 303 hop by hand, replaying Set-Cookie and adding a
 * Referer. OkHttpRequest builds one OkHttpClient per instance with the given millisecond timeouts
 * and leaves redirects to that client.
 */
package com.fenlenor.image.loader

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

object NetworkRequest {

    /**
     * Defaults are a 5 s connect timeout and a 15 s read timeout, applied to both the first and
     * the redirected connection.
     */
    class URLConnectionRequest(
        private val connectTimeoutInMillis: Int = 5 * 1000,
        private val readTimeoutInMillis: Int = 15 * 1000
    ) : Request {
        override fun load(path: String): ByteArray {
            val connection = (URL(path).openConnection() as HttpURLConnection).apply {
                connectTimeout = connectTimeoutInMillis
                readTimeout = readTimeoutInMillis
            }
            connection.connect()
            // 302需要重定向重新请求
            val resultCode = connection.responseCode
            // HttpURLConnection already follows same-protocol redirects itself, so a 3xx seen
            // below is typically one it declined, such as a switch between http and https.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // The whole body is held in memory, and the connection is released only after
                // reading.
                val byteArray = connection.inputStream.use { inputStream ->
                    inputStream.readBytes()
                }
                connection.disconnect()
                return byteArray
            } else {
                // 301、302、303需要重定向重新请求
                return if (resultCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    resultCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    resultCode == HttpURLConnection.HTTP_SEE_OTHER
                ) {
                    // 获取新地址
                    val newUrl = connection.getHeaderField("Location")
                    // A missing Location gives null, and URL(null) throws MalformedURLException. A
                    // relative Location also throws, since URL needs an absolute address.
                    val cookies = connection.getHeaderField("Set-Cookie")
                    connection.disconnect()
                    val newConnection =
                        (URL(newUrl).openConnection() as HttpURLConnection).apply {
                            // The Set-Cookie value is sent back as Cookie, and the original path
                            // is sent as Referer.
                            setRequestProperty("Cookie", cookies)
                            setRequestProperty("Referer", path)
                            connectTimeout = connectTimeoutInMillis
                            readTimeout = readTimeoutInMillis
                        }
                    newConnection.connect()
                    val newResultCode = newConnection.responseCode
                    // Only this one hop is followed; another 3xx falls into the error branch.
                    if (newResultCode == HttpURLConnection.HTTP_OK) {
                        val newByteArray = newConnection.inputStream.use { inStream ->
                            inStream.readBytes()
                        }
                        newConnection.disconnect()
                        newByteArray
                    } else {
                        newConnection.disconnect()
                        error("responseCode $newResultCode")
                    }
                } else {
                    connection.disconnect()
                    error("responseCode $resultCode")
                }
            }
        }
    }

    /**
     * The client is built once per instance and reused for every load, so its timeouts are fixed
     * at construction.
     */
    class OkHttpRequest(
        connectTimeoutInMillis: Long = 5 * 1000,
        readTimeoutInMillis: Long = 15 * 1000,
        writeTimeoutInMillis: Long = 15 * 1000
    ) : Request {

        private val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutInMillis, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutInMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeoutInMillis, TimeUnit.MILLISECONDS)
            .build()

        override fun load(path: String): ByteArray {
            okHttpClient.newCall(
                okhttp3.Request.Builder().apply {
                    get()
                    url(path)
                }.build()
            ).execute().use { response ->
                if (response.isSuccessful) {
                    // A null body throws. The use block closes the response on success and on
                    // every error path.
                    return response.body?.bytes() ?: error("${path} 返回图片数据为空")
                } else {
                    error("responseCode ${response.code}")
                }
            }
        }
    }
}
