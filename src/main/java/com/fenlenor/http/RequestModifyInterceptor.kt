/*
 * Rewrites every outgoing OkHttp request's headers and parameters before passing it down the
 * chain. The chainable removeParam/addParam/removeHeader/addHeader calls only queue operations in
 * two lists, and these are replayed in registration order on each request. intercept edits the
 * headers, reads the current parameters from the query string (GET, HEAD) or from the body,
 * applies the queued parameter operations, then rebuilds the request. Depending on what the
 * parameters hold, the rebuilt request gets a query string, a form body, a multipart body or a
 * single raw body. Subclasses can override modifyParams and modifyHeaders and use the protected
 * list helpers to edit parameters directly.
 */
package com.fenlenor.http

import java.io.File
import java.net.URLConnection
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.ByteString

/**
 * 可按照需求添加删除参数跟header
 */
open class RequestModifyInterceptor : Interceptor {
    /**
     * Operation codes kept as the first element of every queued entry. modifyHeaders ignores any
     * other code, while modifyParams treats every code except OPERATE_REMOVE as an add.
     */
    companion object {
        private const val OPERATE_REMOVE = 1
        private const val OPERATE_ADD = 2
    }

    /**
     * (操作类型, header名, header值)
     */
    private val headerHandle = ArrayList<Triple<Int, String, String>>()
    /**
     * Queued parameter operations. For a removal only the param's name is read.
     */
    private val paramHandle = ArrayList<Pair<Int, RequestParam?>>()

    /**
     * Helpers for subclasses editing a parameter list inside modifyParams. Numbers are stored as
     * their toString text, so they travel as plain text parameters.
     */
    protected fun MutableList<RequestParam>.addParam(name: String, value: String) {
        this.add(RequestParam(name, null, value))
    }

    protected fun MutableList<RequestParam>.addParam(name: String, value: Number) {
        this.add(RequestParam(name, null, value.toString()))
    }

    /**
     * A File value makes createNewRequest choose a multipart body. If fileName is null,
     * toMultipartBody uses the file's own name.
     */
    protected fun MutableList<RequestParam>.addParam(name: String, fileName: String?, file: File) {
        this.add(RequestParam(name, fileName, file))
    }

    protected fun MutableList<RequestParam>.addParam(name: String, value: ByteArray) {
        this.add(RequestParam(name, null, value))
    }

    protected fun MutableList<RequestParam>.addParam(name: String, value: ByteString) {
        this.add(RequestParam(name, null, value))
    }

    protected fun MutableList<RequestParam>.addParam(name: String, fileName: String?, value: RequestBody) {
        this.add(RequestParam(name, fileName, value))
    }

    /**
     * A sole nameless RequestBody with no fileName becomes the whole request body. Any other
     * nameless entry is added as a raw multipart part.
     */
    protected fun MutableList<RequestParam>.addParam(value: RequestBody) {
        this.add(RequestParam(null, null, value))
    }

    protected fun MutableList<RequestParam>.addParam(value: MultipartBody.Part) {
        this.add(RequestParam(null, null, value))
    }

    /**
     * Removes every entry with this name, duplicates included.
     */
    protected fun MutableList<RequestParam>.removeParam(name: String) {
        this.removeAll { it.name == name }
    }

    /**
     * Matching here is case-sensitive, unlike Headers.Builder.removeAll, which modifyHeaders uses.
     */
    protected fun MutableList<Pair<String, String>>.removeHeader(name: String) {
        this.removeAll { it.first == name }
    }

    protected fun MutableList<Pair<String, String>>.addHeader(name: String, value: String) {
        this.add(Pair(name, value))
    }

    /**
     * Runs the block and returns the receiver so configuration calls can be chained.
     */
    private fun setter(body: () -> Unit): RequestModifyInterceptor {
        body()
        return this
    }

    /**
     * 移除指定参数
     */
    fun removeParam(name: String): RequestModifyInterceptor {
        // Operations replay in order, so removeParam("a") then addParam("a", "1") sends a=1. The
        // reverse order sends no a at all.
        return setter {
            paramHandle.add(Pair(OPERATE_REMOVE, RequestParam(name, null, "")))
        }
    }

    /**
     * 添加text参数
     */
    fun addParam(name: String, value: String): RequestModifyInterceptor {
        return setter {
            paramHandle.add(Pair(OPERATE_ADD, RequestParam(name, null, value)))
        }
    }

    /**
     * 移除指定header
     */
    fun removeHeader(name: String): RequestModifyInterceptor {
        return setter { headerHandle.add(Triple(OPERATE_REMOVE, name, "")) }
    }

    /**
     * 添加header
     */
    fun addHeader(name: String, value: String): RequestModifyInterceptor {
        return setter { headerHandle.add(Triple(OPERATE_ADD, name, value)) }
    }

    /**
     * Collects the request's current parameters as RequestParam entries, in their original order,
     * for modifyParams to edit.
     */
    protected fun getParams(request: Request): MutableList<RequestParam> {
        val params = mutableListOf<RequestParam>()
        // GET and HEAD, which carry no body, read the query string. Every other method, DELETE
        // included, reads the body instead.
        if (request.method == "GET" || request.method == "HEAD") {
            val url = request.url
            // Every value is kept, so "?a=1&a=2" yields a=1 and a=2.
            for (i in 0 until url.querySize) {
                val value = url.queryParameterValue(i) ?: ""
                params.addParam(url.queryParameterName(i), value)
            }
        } else {
            val requestBody = request.body
            // A body that is neither a form nor multipart is kept whole as one nameless param.
            // createNewRequest puts it back unchanged if nothing is added.
            when {
                // A bodyless non-GET request yields no params. createNewRequest then keeps it
                // bodyless.
                requestBody == null -> params.clear()
                requestBody is FormBody -> {
                    for (i in 0 until requestBody.size) {
                        params.addParam(requestBody.name(i), requestBody.value(i))
                    }
                }
                requestBody is MultipartBody -> {
                    // Names are taken from the Content-Disposition header without their quotes. When
                    // it is missing, name and fileName stay null.
                    val nameRegex = """\bname="?([^";]*)""".toRegex()
                    val fileRegex = """\bfilename="?([^";]*)""".toRegex()
                    requestBody.parts.forEach {
                        val headers = it.headers

                        var name: String? = null
                        var fileName: String? = null
                        headers?.get("Content-Disposition")?.apply {
                            name = nameRegex.find(this)?.groups?.get(1)?.value
                            fileName = fileRegex.find(this)?.groups?.get(1)?.value
                        }
                        // Each part's body is kept as a RequestBody, so the rebuild produces a
                        // multipart body again.
                        params.add(RequestParam(name, fileName, it.body))
                    }
                }
                else -> params.addParam(requestBody)
            }
        }
        return params
    }

    /**
     * Works on a copy, so the caller's list is untouched. A removal drops every entry whose name
     * matches; an add appends at the end.
     */
    protected open fun modifyParams(params: List<RequestParam>): List<RequestParam> {
        val list = ArrayList<RequestParam>(params)
        paramHandle.forEach {
            val operate = it.first
            val requestParam = it.second
            operate.apply {
                when (this) {
                    OPERATE_REMOVE -> list.removeAll { lParam -> lParam.name == requestParam?.name }
                    else -> if (requestParam != null) list.add(requestParam)
                }
            }
        }
        return list
    }

    /**
     * Headers.Builder.removeAll drops every value of the name, ignoring case. Two addHeader calls
     * with one name leave both values, and removeHeader("X") followed by addHeader("X", "1")
     * leaves exactly one X header.
     */
    protected open fun modifyHeaders(headersBuilder: Headers.Builder): Headers {
        headerHandle.forEach {
            val type = it.first
            val name = it.second
            val value = it.third
            type.apply {
                when (this) {
                    OPERATE_REMOVE -> headersBuilder.removeAll(name)
                    OPERATE_ADD -> headersBuilder.add(name, value)
                }
            }
        }
        return headersBuilder.build()
    }

    /**
     * Builds a multipart/form-data body. Each entry's case is picked by its value type. Only
     * RequestBody and Part values may be nameless; any other nameless value throws.
     */
    private fun toMultipartBody(params: List<RequestParam>): MultipartBody {
        val multipartBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        params.forEach { requestParam ->
            val name = requestParam.name
            var fileName = requestParam.fileName
            val value = requestParam.value
            when {
                name == null -> when (value) {
                    is RequestBody -> multipartBody.addPart(value)
                    is MultipartBody.Part -> multipartBody.addPart(value)
                    else -> throw IllegalArgumentException("name = null, value is not RequestBody or MultipartBody.Part")
                }
                value is String -> multipartBody.addFormDataPart(name, value)
                value is RequestBody -> multipartBody.addFormDataPart(name, fileName, value)
                // The name is not used here, as the part carries its own headers.
                value is MultipartBody.Part -> multipartBody.addPart(value)
                value is File -> {
                    fileName = fileName ?: value.name
                    // The MIME type is guessed from the file name's extension; an unknown
                    // extension falls back to application/octet-stream.
                    val mimeType = URLConnection.getFileNameMap().getContentTypeFor(fileName)
                        ?: "application/octet-stream" //二进制

                    multipartBody.addFormDataPart(
                        name, fileName,
                        value.asRequestBody(mimeType.toMediaTypeOrNull())
                    )
                }
                value is ByteArray -> {
                    multipartBody.addFormDataPart(
                        name,
                        fileName,
                        value.toRequestBody("application/octet-stream".toMediaTypeOrNull())
                    )
                }
                value is ByteString -> {
                    multipartBody.addFormDataPart(
                        name,
                        fileName,
                        value.toRequestBody("application/octet-stream".toMediaTypeOrNull())
                    )
                }
            }
        }
        return multipartBody.build()
    }

    /**
     * Keeps only named String entries. It is called only when every entry is one, or when the list
     * is empty.
     */
    private fun toFormBody(params: List<RequestParam>): FormBody {
        val formBody = FormBody.Builder()
        params.forEach {
            val name = it.name
            val value = it.value
            if (name != null && value is String) {
                formBody.add(name, value)
            }
        }
        return formBody.build()
    }

    /**
     * Rebuilds the request with the edited headers, then writes params into the URL or the body
     * according to the original method.
     */
    protected fun createNewRequest(oldRequest: Request, headers: Headers, params: List<RequestParam>) = oldRequest.newBuilder()
        .apply {
            headers(headers)
            if (oldRequest.method == "GET" || oldRequest.method == "HEAD") {
                oldRequest.url.newBuilder()
                    .apply {
                        oldRequest.url.apply {
                            // Strips every existing query name before re-adding from params.
                            // Removed params therefore vanish, and the query follows the order of
                            // the params list.
                            for (i in 0 until querySize) {
                                removeAllQueryParameters(queryParameterName(i))
                            }
                        }
                        params.forEach {
                            val name = it.name
                            val value = it.value
                            if (name != null && value is String) {
                                // addQueryParameter keeps every value of a repeated name.
                                addQueryParameter(name, value)
                            }
                        }
                    }
                    .run { url(this.build()) }
            } else {
                //是否含有非文本参数，需要multipart请求
                val isMultipart = params.any {
                    // [a="1", b="2"] gives a form body; [a="1", file=File] or any nameless entry
                    // gives multipart.
                    !(it.name != null && it.value is String)
                }
                val body : RequestBody? = when {
                    // A request that had a body keeps an empty form, as POST and PUT need one.
                    params.isEmpty() -> oldRequest.body?.let { toFormBody(params) }
                    // A single nameless, file-less RequestBody, such as a JSON body read by
                    // getParams, is passed through as is.
                    params.size == 1 -> {
                        val requestParam = params[0]
                        when {
                            requestParam.name == null
                                    && requestParam.fileName == null
                                    && requestParam.value is RequestBody -> requestParam.value

                            isMultipart -> toMultipartBody(params)

                            else -> toFormBody(params)
                        }
                    }
                    isMultipart -> toMultipartBody(params)
                    else -> toFormBody(params)
                }
                // The original HTTP verb is kept with the rebuilt body.
                method(oldRequest.method, body)
            }
        }.build()

    /**
     * Headers are edited first, then params, then the request is rebuilt from both. Header edits
     * never see the parameters.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val headersBuilder = request.headers.newBuilder()
        val headers = modifyHeaders(headersBuilder)
        val nowParams = getParams(request)
        val params = modifyParams(nowParams)
        val newRequest = createNewRequest(request, headers, params)
        return chain.proceed(newRequest)
    }

    /**
     * value holds a String, Number text, File, ByteArray, ByteString, RequestBody or
     * MultipartBody.Part, as set by the addParam helpers and getParams.
     */
    data class RequestParam(val name: String?, val fileName: String?, val value: Any)
}
