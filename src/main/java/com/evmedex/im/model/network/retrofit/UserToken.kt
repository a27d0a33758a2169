package com.evmedex.im.model.network.retrofit

/**
 * The request carries the signed-in user's token (SP.userToken()) in the Authorization header.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UserToken
