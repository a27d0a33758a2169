package com.evmedex.im.model.network.retrofit

/**
 * The endpoint is on the app backend, Constants.baseUrl; it carries the chosen tenant
 * (SP platformCode). Without Inner or BusinessToken an endpoint goes to Constants.OSSUrl.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Inner
