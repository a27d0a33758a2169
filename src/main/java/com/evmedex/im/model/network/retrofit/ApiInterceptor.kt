package com.evmedex.im.model.network.retrofit

import com.evmedex.im.Constants
import com.evmedex.im.model.SP
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Invocation

/**
 * Reads the annotations of the called AppApiService method: sends the request to the base URL
 * they name and adds the token and tenant headers they ask for. Retrofit builds every URL on
 * [PLACEHOLDER]; the base URLs are read on each call, so a changed setting applies at once.
 */
class ApiInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val method = request.tag(Invocation::class.java)?.method() ?: return chain.proceed(request)
        val inner = method.isAnnotationPresent(Inner::class.java)
        val business = method.isAnnotationPresent(BusinessToken::class.java)
        val base = when {
            inner -> Constants.baseUrl
            business -> Constants.businessUrl
            else -> Constants.OSSUrl
        }
        val path = request.url.toString().removePrefix(PLACEHOLDER)
        val builder = request.newBuilder().url((base + path).toHttpUrl())
        val token = when {
            method.isAnnotationPresent(UserToken::class.java) -> SP.userToken()
            business -> SP.businessToken()
            else -> ""
        }
        if (token.isNotEmpty()) builder.header("Authorization", "Bearer $token")
        if (inner && SP.platformCode().isNotEmpty()) builder.header("platformCode", SP.platformCode())
        return chain.proceed(builder.build())
    }

    companion object {
        const val PLACEHOLDER = "http://api.invalid/"
    }
}
