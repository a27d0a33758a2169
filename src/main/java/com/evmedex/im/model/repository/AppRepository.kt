package com.evmedex.im.model.repository

import android.os.Build
import com.evmedex.im.Constants
import com.evmedex.im.model.SP
import com.evmedex.im.model.network.AdvertisementData
import com.evmedex.im.model.network.AppApiService
import com.evmedex.im.model.network.AppUpgrade
import com.evmedex.im.model.network.BusinessResponse
import com.evmedex.im.model.network.HwObsConfig
import com.evmedex.im.model.network.OSSUploadData
import com.evmedex.im.model.network.UserProtocolData
import com.evmedex.im.model.network.retrofit.ApiInterceptor
import com.squareup.moshi.Moshi
import java.io.File
import java.io.IOException
import java.net.URLConnection
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The screens' way to the backend (AppApiService). Most calls return null when the request fails;
 * callers read code/message of the BusinessResponse themselves.
 */
object AppRepository {

    private val api: AppApiService by lazy {
        Retrofit.Builder()
            .baseUrl(ApiInterceptor.PLACEHOLDER)
            .client(OkHttpClient.Builder().addInterceptor(ApiInterceptor()).build())
            // Moshi finds the generated *JsonAdapter classes of model/network.
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().build()))
            .build()
            .create(AppApiService::class.java)
    }

    private val JSON = "application/json;charset=UTF-8".toMediaType()

    private suspend fun <T> request(block: suspend AppApiService.() -> T): T? = try {
        api.block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    private fun json(vararg pairs: Pair<String, Any?>): RequestBody =
        JSONObject(pairs.toMap()).toString().toRequestBody(JSON)

    private fun filePart(name: String, path: String): MultipartBody.Part {
        val type = (URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream").toMediaType()
        return MultipartBody.Part.createFormData("file", name, File(path).asRequestBody(type))
    }

    private fun partMap(params: Map<String, String>) =
        params.mapValues { it.value.toRequestBody("text/plain".toMediaType()) }

    suspend fun isExistUser(phone: String) = request { isExistUser(phone) }

    suspend fun loginWXByCode(code: String?, type: Int?) = request { loginWXByCode(code, type) }

    suspend fun openidBindPhone(openid: String?, phone: String?, captcha: String?, type: Int?) =
        request { openidBindPhone(openid, phone, captcha, type) }

    suspend fun loginByPassword(body: RequestBody) = request { loginByPassword(body) }

    suspend fun loginByCaptcha(body: RequestBody) = request { loginByCaptcha(body) }

    suspend fun facialRecognition(workCode: String) =
        request { facialRecognition(json("workCode" to workCode, "deviceCode" to SP.deviceIMEI())) }

    suspend fun sendVerifyCode(phone: String, type: Int?) = request { sendVerifyCode(phone, type) }

    suspend fun updUserPassWord(newPassWord: String?, passWord: String?) =
        request { updUserPassWord(newPassWord, passWord) }

    suspend fun updUserPassWordByCaptcha(captcha: String?, phone: String?, newPassWord: String?) =
        request { updUserPassWordByCaptcha(captcha, phone, newPassWord) }

    /** Binds this device (SP deviceIMEI) to the account of [phone]. */
    suspend fun saveDevice(phone: String) = request {
        saveDevice(
            json(
                "phone" to phone, "deviceCode" to SP.deviceIMEI(),
                "deviceName" to "${Build.BRAND} ${Build.MODEL}", "source" to Constants.AppType
            )
        )
    }

    suspend fun selectByPhone(phone: String?) = request { selectByPhone(phone, Constants.AppType) }

    suspend fun unBindDevice(phone: String?, deviceCode: String?, captcha: String?) =
        request { unBindDevice(phone, deviceCode, Constants.AppType, captcha) }

    /** Code -1: the account is bound to another device; -2: this device belongs to another account. */
    suspend fun verifyDevice(phone: String?, type: Int = 0) =
        request { verifyDevice(phone, SP.deviceIMEI(), Constants.AppType, type) }

    suspend fun getTenantListByPhone(phone: String?, workCode: String?) =
        request { getTenantListByPhone(phone, workCode) }

    /** The latest version, or null when the server has none; a failed request throws. */
    suspend fun fetchAppUpgradeInfo(category: String?, type: Int?): AppUpgrade? =
        api.appUpgrade(category, type).takeIf { it.isSuccessful() }?.data

    suspend fun logoutUserTwoByLongUserId() = request { logoutUserTwoByLongUserId() }

    /** Type "1" is the privacy policy, "2" the user agreement; a failed request throws. */
    suspend fun getUserProtocol(source: Int?, type: String?): BusinessResponse<UserProtocolData> =
        api.getUserProtocol(source, type)

    /** A failed request throws. */
    suspend fun getAdvertisement(dataType: Int?): BusinessResponse<AdvertisementData> =
        api.getAdvertisement(dataType)

    suspend fun getJPushPhone(loginToken: String) = request { getJPushPhone(loginToken, Constants.AppType) }

    suspend fun uploadFaceFile(name: String, params: Map<String, String>, path: String): OSSUploadData? =
        request { uploadFaceFile(partMap(params), filePart(name, path)) }?.takeIf { it.isSuccessful() }?.data

    /** The stored file's record (fileId, fileUrl, actionResult ...); a failure throws. */
    suspend fun uploadFile(name: String, params: Map<String, String>, path: String): Map<String, Any?> {
        val response = api.uploadFile(partMap(params), filePart(name, path))
        if (!response.isSuccessful()) throw IOException(response.message)
        return response.data
    }

    suspend fun uploadUMDeviceToken(token: String) = request {
        uploadUMDeviceToken(json("deviceToken" to token, "deviceCode" to SP.deviceIMEI(), "source" to Constants.AppType))
    }

    /** Records that [phone] agreed to the user agreement and privacy policy of these versions. */
    suspend fun createVoucher(phone: String, agreementVersion: String, policyVersion: String) = request {
        createVoucher(json("phone" to phone, "agreementVersion" to agreementVersion, "policyVersion" to policyVersion))
    }

    suspend fun getHwObsConfig(): HwObsConfig? = request { getHwObsConfig() }?.takeIf { it.isSuccessful() }?.data

    /** The stored picture's URL; a failure throws. */
    suspend fun uploadGPSSelfInstallPicture(name: String, body: RequestBody): String {
        val response = api.uploadGPSSelfInstallPicture(MultipartBody.Part.createFormData("file", name, body))
        return response.data?.data?.takeIf { response.isSuccessful() }
            ?: throw IOException(response.data?.message ?: response.message)
    }

    suspend fun saveLog(
        attId: String?, projectId: String, projectSnapshotId: String, middleId: String,
        attType: String, params: String, error: String?
    ) = request {
        saveLog(
            json(
                "attId" to attId, "projectId" to projectId, "projectSnapshotId" to projectSnapshotId,
                "middleId" to middleId, "attType" to attType, "params" to params, "error" to error
            )
        )
    }

    /** Upload fields that ask the server to add the photo to this person's faces and match it. */
    fun faceParams(name: String, workCode: String): Map<String, String> = mapOf(
        "action" to "face_face_search_by_person_face_add",
        "req_person_id" to workCode,
        "req_person_name" to name
    )

    /** The page's AI fields plus the file's OBS url and the id that ties the log to the upload. */
    fun aiParams(aiParams: JSONObject?, url: String, middleId: String): Map<String, String> {
        val params = mutableMapOf("url" to url, "middleId" to middleId)
        aiParams?.keys()?.forEach { key -> params[key] = aiParams.opt(key).toString() }
        return params
    }
}
