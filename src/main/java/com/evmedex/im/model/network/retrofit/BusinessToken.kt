package com.evmedex.im.model.network.retrofit

/**
 * The endpoint is on the business backend, Constants.businessUrl, and the request carries the
 * business token that the web page handed over (SP.businessToken()) in the Authorization header.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class BusinessToken
