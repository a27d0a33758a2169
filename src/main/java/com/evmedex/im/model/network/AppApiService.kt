/*
 * Declares the app's HTTP endpoints as Retrofit suspend functions. Each returns a BusinessResponse
 * typed by its payload, or EmptyBusinessResponse when no payload is used. Paths are relative, so
 * the Retrofit base URL is prepended. The Inner, UserToken and BusinessToken annotations are
 * attached only as markers on methods; nothing in this interface acts on them.
 */
package com.evmedex.im.model.network

import com.evmedex.im.model.network.retrofit.BusinessToken
import com.evmedex.im.model.network.retrofit.Inner
import com.evmedex.im.model.network.retrofit.UserToken
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

interface AppApiService {

    // === WeChat & Registration ===

    @Inner
    @GET("dm-saas-admin-server/wx/isExistUser")
    suspend fun isExistUser(@Query("phone") phone: String): BusinessResponse<Any>

    /**
     * Retrofit omits a query parameter whose value is null, so a null code or type is simply not
     * sent.
     */
    @Inner
    @GET("dm-saas-admin-server/wx/login")
    suspend fun loginWXByCode(
        @Query("code") code: String?,
        @Query("type") type: Int?
    ): BusinessResponse<Any>

    /**
     * Combines the Inner and UserToken markers, unlike the other WeChat calls, which carry only
     * Inner.
     */
    @Inner
    @UserToken
    @GET("dm-saas-admin-server/wx/openidBindPhone")
    suspend fun openidBindPhone(
        @Query("openid") openid: String?,
        @Query("phone") phone: String?,
        @Query("captcha") captcha: String?,
        @Query("type") type: Int?
    ): BusinessResponse<WxLoginData>

    // === User Authentication ===

    @Inner
    @UserToken
    @POST("dm-saas-admin-server/userCenter/login")
    suspend fun loginByPassword(@Body body: RequestBody): BusinessResponse<WxLoginData>

    /**
     * Shares the login path and markers with loginByPassword; the two differ only in what the
     * caller puts in the body.
     */
    @Inner
    @UserToken
    @POST("dm-saas-admin-server/userCenter/login")
    suspend fun loginByCaptcha(@Body body: RequestBody): BusinessResponse<WxLoginData>

    /**
     * Carries none of the marker annotations and posts under the pre/ prefix.
     */
    @POST("pre/facialRecognition/login")
    suspend fun facialRecognition(@Body body: RequestBody): BusinessResponse<FaceRecognitionData>

    /**
     * The payload decodes as a plain String.
     */
    @Inner
    @GET("dm-saas-auth-server/auth/getCaptcha")
    suspend fun sendVerifyCode(
        @Query("phoneNumber") phoneNumber: String,
        @Query("type") type: Int?
    ): BusinessResponse<String>

    @Inner
    @UserToken
    @GET("dm-saas-admin-server/user/updUserPassWord")
    suspend fun updUserPassWord(
        @Query("newPassWord") newPassWord: String?,
        @Query("passWord") passWord: String?
    ): BusinessResponse<Any>

    @Inner
    @UserToken
    @GET("dm-saas-admin-server/user/updUserPassWordByCaptcha")
    suspend fun updUserPassWordByCaptcha(
        @Query("captcha") captcha: String?,
        @Query("phone") phone: String?,
        @Query("newPassWord") newPassWord: String?
    ): BusinessResponse<Any>

    // === Tenant & Device ===

    @Inner
    @UserToken
    @POST("dm-saas-admin-server/phone/device/save")
    suspend fun saveDevice(@Body body: RequestBody): BusinessResponse<Any>

    /**
     * Returns every DeviceItem the server lists for the given phone and source.
     */
    @Inner
    @UserToken
    @GET("dm-saas-admin-server/phone/device/list")
    suspend fun selectByPhone(
        @Query("phone") phone: String?,
        @Query("source") source: Int?
    ): BusinessResponse<List<DeviceItem>>

    /**
     * source is a non-null Int, so it is always sent, while null phone, deviceCode or captcha
     * values are dropped. Unlike saveDevice, this method is not marked with UserToken.
     */
    @Inner
    @GET("dm-saas-admin-server/phone/device/lift")
    suspend fun unBindDevice(
        @Query("phone") phone: String?,
        @Query("deviceCode") deviceCode: String?,
        @Query("source") source: Int,
        @Query("captcha") captcha: String?
    ): BusinessResponse<Any>

    /**
     * Callers that omit type still send type=0.
     */
    @Inner
    @GET("dm-saas-admin-server/phone/device/verify")
    suspend fun verifyDevice(
        @Query("phone") phone: String?,
        @Query("deviceCode") deviceCode: String?,
        @Query("source") source: Int,
        @Query("type") type: Int = 0
    ): BusinessResponse<Any>

    /**
     * Either lookup key may be null, and a null one is left out of the query entirely.
     */
    @Inner
    @GET("dm-saas-admin-server/userCenter/getTenantListByWorkCodeOrPhone")
    suspend fun getTenantListByPhone(
        @Query("phone") phone: String?,
        @Query("workCode") workCode: String?
    ): BusinessResponse<List<TenantListData>>

    // === App Management ===

    @Inner
    @GET("dm-saas-cxd-server/apk/version/getLastApk")
    suspend fun appUpgrade(
        @Query("category") category: String?,
        @Query("type") type: Int?
    ): BusinessResponse<AppUpgrade>

    /**
     * Sends no parameters at all.
     */
    @Inner
    @UserToken
    @GET("dm-saas-admin-server/user/logoutUserTwoByLongUserId")
    suspend fun logoutUserTwoByLongUserId(): BusinessResponse<Any>

    // === File & Content ===

    @Inner
    @GET("dm-saas-admin-server/privacyPolicy/getDetailsByType")
    suspend fun getUserProtocol(
        @Query("source") source: Int?,
        @Query("type") type: String?
    ): BusinessResponse<UserProtocolData>

    @Multipart
    @POST("oss/files/putObject")
    suspend fun uploadFaceFile(
        @PartMap dynamicParams: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part part: MultipartBody.Part
    ): BusinessResponse<OSSUploadData>

    /**
     * A null dataType is omitted from the query.
     */
    @Inner
    @GET("dm-saas-admin-server/advertisement/selectByDataType")
    suspend fun getAdvertisement(@Query("dataType") dataType: Int?): BusinessResponse<AdvertisementData>

    /**
     * Exchanges loginToken and type for a JPushPhoneData payload.
     */
    @Inner
    @GET("dm-saas-admin-server/jPush/getPhone")
    suspend fun getJPushPhone(
        @Query("loginToken") loginToken: String?,
        @Query("type") type: Int?
    ): BusinessResponse<JPushPhoneData>

    /**
     * Same upload as uploadFaceFile, but the payload is left as an untyped Map for the caller to
     * read.
     */
    @Multipart
    @POST("oss/files/putObject")
    suspend fun uploadFile(
        @PartMap dynamicParams: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part part: MultipartBody.Part
    ): BusinessResponse<Map<String, Any>>

    /**
     * The only method here whose return type is EmptyBusinessResponse instead of BusinessResponse.
     */
    @Inner
    @UserToken
    @POST("dm-saas-cxd-server/mobile/push/device")
    suspend fun uploadUMDeviceToken(@Body body: RequestBody): EmptyBusinessResponse

    /**
     * The payload is typed Any, so callers get the decoded JSON value without a model class.
     */
    @Inner
    @UserToken
    @POST("dm-saas-admin-server/certificate/createVoucher")
    suspend fun createVoucher(@Body body: RequestBody): BusinessResponse<Any>

    // === OCR & Business ===

    @BusinessToken
    @POST("basic/obs/parameter")
    suspend fun getHwObsConfig(): BusinessResponse<HwObsConfig>

    /**
     * The payload is itself an ApiResponse<String>, so callers unwrap two layers to reach the
     * string.
     */
    @Multipart
    @BusinessToken
    @POST("pre/gpsInfo/selfInstallationApply")
    suspend fun uploadGPSSelfInstallPicture(@Part part: MultipartBody.Part): BusinessResponse<ApiResponse<String>>

    /**
     * Tagged BusinessToken without Inner, like the other pre/ and basic/ paths here.
     */
    @BusinessToken
    @POST("pre/wwai/ocr/saveLog")
    suspend fun saveLog(@Body body: RequestBody): BusinessResponse<Any>
}
