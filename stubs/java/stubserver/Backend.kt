package stubserver

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import javax.imageio.ImageIO
import stubserver.StubServer.Call

/**
 * Stand-in for the app's backend services (dm-saas admin/auth/cxd servers, the business "pre"/"basic"
 * services, OSS putObject): the state of users, tenants, SMS codes, devices, protocols, the latest APK,
 * faces, sessions and uploads, seeded from stubs/server/seed.json and changed by the requests.
 * Replies use the app's envelope {code, message, msg, errorMsg, data}; code 0 is success.
 */
class Backend(seed: Map<String, Any?>, private val seedDir: File, private val uploadDir: File) {

    class User(
        val id: String, val phone: String, val workCode: String, var password: String,
        val userName: String, val post: String?, val tenants: List<String>,
        var openid: String? = null, var faceStatus: String? = null, val faceHashes: MutableList<Long> = mutableListOf(),
        var facePhoto: String? = null,
    )

    class Device(val id: String, val phone: String, val deviceCode: String, var deviceName: String?, var loginTime: String, var isBind: Int)

    private class SmsCode(val code: String, val expires: Long)

    private val tenants = list(seed["tenants"]).associateBy { it["platformCode"].toString() }
    private val users = list(seed["users"]).map {
        User(
            it["id"].toString(), it["phone"].toString(), it["workCode"].toString(), it["password"].toString(),
            it["userName"].toString(), it["post"]?.toString(), (it["tenants"] as List<*>).map(Any?::toString),
            faceStatus = (it["face"] as Map<*, *>?)?.get("status")?.toString()
        )
    }
    private val devices = list(seed["devices"]).mapIndexed { i, it ->
        Device("${i + 1}", it["phone"].toString(), it["deviceCode"].toString(), it["deviceName"]?.toString(), it["loginTime"].toString(), (it["isBind"] as Number).toInt())
    }.toMutableList()
    private val protocols = list(seed["protocols"])
    private val advertisements = list(seed["advertisements"])
    private val apks = list(seed["apks"])
    private val oneTapTokens = seed["oneTapTokens"] as Map<*, *>
    private val faceCheckInterval = seed["faceCheckInterval"]?.toString()
    private val obs = seed["obs"] as Map<*, *>

    private val smsCodes = mutableMapOf<String, SmsCode>()
    private val sessions = mutableMapOf<String, User>()
    /** Phones proven by one-tap login or WeChat, which may then log in without a password once. */
    private val provenPhones = mutableSetOf<String>()
    private val vouchers = mutableListOf<Map<String, Any?>>()
    private val pushTokens = mutableMapOf<String, Map<String, Any?>>()
    private val logs = mutableListOf<Map<String, Any?>>()

    val routes: Map<String, (Call) -> Any?> = mapOf(
        "GET /dmsaasapi/dm-saas-admin-server/wx/isExistUser" to ::isExistUser,
        "GET /dmsaasapi/dm-saas-admin-server/wx/login" to ::wxLogin,
        "GET /dmsaasapi/dm-saas-admin-server/wx/openidBindPhone" to ::openidBindPhone,
        "POST /dmsaasapi/dm-saas-admin-server/userCenter/login" to ::login,
        "POST /ossapi/pre/facialRecognition/login" to ::facialRecognition,
        "GET /dmsaasapi/dm-saas-auth-server/auth/getCaptcha" to ::getCaptcha,
        "GET /dmsaasapi/dm-saas-admin-server/user/updUserPassWord" to ::updUserPassWord,
        "GET /dmsaasapi/dm-saas-admin-server/user/updUserPassWordByCaptcha" to ::updUserPassWordByCaptcha,
        "POST /dmsaasapi/dm-saas-admin-server/phone/device/save" to ::saveDevice,
        "GET /dmsaasapi/dm-saas-admin-server/phone/device/list" to ::deviceList,
        "GET /dmsaasapi/dm-saas-admin-server/phone/device/lift" to ::liftDevice,
        "GET /dmsaasapi/dm-saas-admin-server/phone/device/verify" to ::verifyDevice,
        "GET /dmsaasapi/dm-saas-admin-server/userCenter/getTenantListByWorkCodeOrPhone" to ::tenantList,
        "GET /dmsaasapi/dm-saas-cxd-server/apk/version/getLastApk" to ::lastApk,
        "GET /dmsaasapi/dm-saas-admin-server/user/logoutUserTwoByLongUserId" to ::logout,
        "GET /dmsaasapi/dm-saas-admin-server/privacyPolicy/getDetailsByType" to ::protocol,
        "POST /ossapi/oss/files/putObject" to ::putObject,
        "GET /dmsaasapi/dm-saas-admin-server/advertisement/selectByDataType" to ::advertisement,
        "GET /dmsaasapi/dm-saas-admin-server/jPush/getPhone" to ::jPushPhone,
        "POST /dmsaasapi/dm-saas-cxd-server/mobile/push/device" to ::pushDevice,
        "POST /dmsaasapi/dm-saas-admin-server/certificate/createVoucher" to ::createVoucher,
        "POST /api/basic/obs/parameter" to ::obsParameter,
        "POST /api/pre/gpsInfo/selfInstallationApply" to ::gpsPicture,
        "POST /api/pre/wwai/ocr/saveLog" to ::saveLog,
    )

    // --- envelope and look-ups ---

    private fun ok(data: Any? = null) = mapOf("code" to 0, "message" to "操作成功", "msg" to "操作成功", "data" to data)

    private fun fail(code: Int, text: String) = mapOf("code" to code, "message" to text, "msg" to text, "errorMsg" to text)

    private fun byPhone(phone: String?) = users.find { it.phone == phone }

    private fun byWorkCode(workCode: String?) = users.find { it.workCode == workCode }

    private fun sessionUser(call: Call) = call.header("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    /** Checks and uses up the SMS code last sent to [phone]. */
    private fun takeCode(phone: String, code: String?): Boolean {
        val sent = smsCodes[phone] ?: return false
        if (code != sent.code || System.currentTimeMillis() > sent.expires) return false
        smsCodes.remove(phone)
        return true
    }

    private fun tenantData(code: String) = tenants[code]?.filterKeys { it != "id" && it != "name" && it != "sourceId" }

    private fun userVO(user: User, platformCode: String) = mapOf(
        "id" to user.id, "phone" to user.phone, "workCode" to user.workCode, "userName" to user.userName, "post" to user.post,
        "platformCode" to platformCode, "platformName" to tenants[platformCode]?.get("name"),
        "companyName" to tenants[platformCode]?.get("companyName"),
    )

    /** A new session for [user] in the tenant the client chose (platformCode header) or its first one. */
    private fun loginData(user: User, call: Call): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        val platformCode = call.header("platformCode")?.takeIf { it in user.tenants } ?: user.tenants.first()
        return mapOf(
            "id" to user.id, "accessToken" to token, "refreshToken" to UUID.randomUUID().toString(),
            "userVO" to userVO(user, platformCode), "tenant" to tenantData(platformCode), "phone" to user.phone
        )
    }

    private fun store(name: String, bytes: ByteArray, origin: String): Map<String, Any?> {
        val id = UUID.randomUUID().toString().replace("-", "")
        val file = File(uploadDir, "upload/$id/$name").apply { parentFile.mkdirs(); writeBytes(bytes) }
        return mapOf(
            "fileId" to id, "filename" to name, "fileSize" to bytes.size.toString(), "objectName" to "upload/$id/$name",
            "contentType" to (java.net.URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"),
            "fileUrl" to "$origin/files/upload/$id/$name", "tempFileUrl" to "$origin/files/upload/$id/$name",
            "localFileUrl" to file.path,
        )
    }

    /** A served file: a seed file by name, or an upload. */
    fun file(path: String): File? = when {
        path.startsWith("upload/") -> File(uploadDir, path).takeIf { !path.contains("..") }
        else -> (protocols + advertisements + apks).map { it["file"].toString() }.find { File(it).name == path }?.let { File(seedDir, it) }
    }

    // --- users and login ---

    private fun isExistUser(call: Call) =
        if (byPhone(call.query["phone"]) != null) ok(true) else fail(1, "该手机号未注册")

    private fun getCaptcha(call: Call): Any {
        val phone = call.query["phoneNumber"].orEmpty()
        byPhone(phone) ?: return fail(1, "该手机号未注册")
        val code = (100000..999999).random().toString()
        smsCodes[phone] = SmsCode(code, System.currentTimeMillis() + 5 * 60_000)
        println("[sms] to $phone: verification code $code (valid 5 minutes)")
        return ok("验证码已发送")
    }

    private fun login(call: Call): Any {
        val body = call.json()
        val key = body["loginKey"]?.toString()
        val password = body["password"]?.toString()
        val user = when (body["loginType"]) {
            "WORK_CODE_LOGIN" -> byWorkCode(key)
            "PHONE_LOGIN", "CAPTCHA_LOGIN" -> byPhone(key)
            else -> return fail(1, "不支持的登录方式")
        } ?: return fail(1, "用户不存在")
        val passed = when {
            body["loginType"] == "CAPTCHA_LOGIN" -> takeCode(user.phone, body["captcha"]?.toString())
            password != null -> password == user.password
            else -> provenPhones.remove(user.phone)
        }
        if (!passed) return fail(1, if (body["loginType"] == "CAPTCHA_LOGIN") "验证码错误或已过期" else "账号或密码错误")
        return ok(loginData(user, call))
    }

    private fun wxLogin(call: Call): Any {
        val code = call.query["code"] ?: return fail(1, "缺少授权码")
        // The WeChat account behind an authorisation code; the stand-in derives it from the code.
        val openid = "o" + UUID.nameUUIDFromBytes(code.toByteArray()).toString().replace("-", "")
        // 1020: no account has this WeChat yet; message carries the openid for the bind-phone dialog.
        val user = users.find { it.openid == openid }
            ?: return mapOf("code" to 1020, "message" to openid, "msg" to "请绑定手机号", "errorMsg" to "请绑定手机号")
        provenPhones += user.phone
        return ok(user.phone)
    }

    private fun openidBindPhone(call: Call): Any {
        val user = byPhone(call.query["phone"]) ?: return fail(1, "该手机号未注册")
        if (!takeCode(user.phone, call.query["captcha"])) return fail(1, "验证码错误或已过期")
        user.openid = call.query["openid"]
        return ok(loginData(user, call))
    }

    private fun jPushPhone(call: Call): Any {
        val phone = oneTapTokens[call.query["loginToken"]]?.toString() ?: return fail(1, "一键登录认证失败")
        val user = byPhone(phone) ?: return fail(1, "该手机号未注册")
        provenPhones += phone
        return ok(mapOf("phone" to phone, "platformCode" to user.tenants.singleOrNull()))
    }

    private fun tenantList(call: Call): Any {
        val user = (call.query["phone"]?.let(::byPhone) ?: byWorkCode(call.query["workCode"])) ?: return fail(1, "用户不存在")
        return ok(user.tenants.mapNotNull { tenants[it] }.map { it.filterKeys { k -> k in listOf("id", "name", "platformCode", "sourceId") } })
    }

    private fun updUserPassWord(call: Call): Any {
        val user = sessionUser(call) ?: return fail(401, "登录已失效，请重新登录")
        if (call.query["passWord"] != user.password) return fail(1, "原密码错误")
        user.password = call.query["newPassWord"].takeUnless { it.isNullOrEmpty() } ?: return fail(1, "新密码不能为空")
        return ok()
    }

    private fun updUserPassWordByCaptcha(call: Call): Any {
        val user = byPhone(call.query["phone"]) ?: return fail(1, "该手机号未注册")
        val newPassword = call.query["newPassWord"].takeUnless { it.isNullOrEmpty() } ?: return fail(1, "新密码不能为空")
        if (!takeCode(user.phone, call.query["captcha"])) return fail(1, "验证码错误或已过期")
        user.password = newPassword
        return ok()
    }

    private fun logout(call: Call): Any {
        val user = sessionUser(call) ?: return fail(401, "登录已失效，请重新登录")
        sessions.values.removeAll { it == user }
        return ok()
    }

    private fun createVoucher(call: Call): Any {
        val body = call.json()
        val user = byPhone(body["phone"]?.toString()) ?: return fail(1, "用户不存在")
        val voucher = body + mapOf("id" to "${vouchers.size + 1}", "userId" to user.id, "time" to now())
        vouchers += voucher
        return ok(voucher["id"])
    }

    private fun pushDevice(call: Call): Any {
        val body = call.json()
        val deviceCode = body["deviceCode"]?.toString() ?: return fail(1, "缺少设备标识")
        pushTokens[deviceCode] = body + mapOf("userId" to sessionUser(call)?.id)
        return mapOf("code" to 0, "message" to "操作成功")
    }

    // --- devices ---

    private fun verifyDevice(call: Call): Any {
        val key = call.query["phone"]
        val user = (if (call.query["type"] == "1") byWorkCode(key) else byPhone(key)) ?: return fail(1, "用户不存在")
        val deviceCode = call.query["deviceCode"].orEmpty()
        if (devices.any { it.phone == user.phone && it.isBind == 1 && it.deviceCode != deviceCode }) {
            // message carries the account's phone, for the rebinding dialog.
            return mapOf("code" to -1, "message" to user.phone, "msg" to "该账号已绑定其他设备", "errorMsg" to "该账号已绑定其他设备")
        }
        if (devices.any { it.deviceCode == deviceCode && it.isBind == 1 && it.phone != user.phone }) {
            return fail(-2, "当前设备已绑定其他账号")
        }
        return ok()
    }

    private fun saveDevice(call: Call): Any {
        val body = call.json()
        val user = byPhone(body["phone"]?.toString()) ?: return fail(1, "用户不存在")
        val deviceCode = body["deviceCode"]?.toString().takeUnless { it.isNullOrEmpty() } ?: return fail(1, "缺少设备标识")
        if (devices.any { it.deviceCode == deviceCode && it.isBind == 1 && it.phone != user.phone }) return fail(-1, "当前设备已绑定")
        val device = devices.find { it.phone == user.phone && it.deviceCode == deviceCode }
            ?: Device("${devices.size + 1}", user.phone, deviceCode, null, now(), 1).also { devices += it }
        device.deviceName = body["deviceName"]?.toString() ?: device.deviceName
        device.loginTime = now()
        device.isBind = 1
        return ok(device.id)
    }

    private fun deviceList(call: Call): Any {
        val user = byPhone(call.query["phone"]) ?: return fail(1, "用户不存在")
        return ok(devices.filter { it.phone == user.phone }.map {
            mapOf(
                "id" to it.id, "deviceName" to it.deviceName, "deviceCode" to it.deviceCode, "loginTime" to it.loginTime,
                "isBind" to it.isBind, "phone" to it.phone, "source" to (call.query["source"]?.toIntOrNull() ?: 0)
            )
        })
    }

    /** Lifts the account's device binding; from the login screen (rebinding) it needs the SMS code. */
    private fun liftDevice(call: Call): Any {
        val user = byPhone(call.query["phone"]) ?: return fail(1, "用户不存在")
        call.query["captcha"]?.let { if (!takeCode(user.phone, it)) return fail(1, "验证码错误或已过期") }
        val bound = devices.filter { it.phone == user.phone && it.isBind == 1 }
        if (bound.isEmpty()) return fail(1, "该账号未绑定设备")
        bound.forEach { it.isBind = 0 }
        return ok()
    }

    // --- content ---

    private fun protocol(call: Call): Any {
        val p = protocols.filter { it["type"] == call.query["type"] }.maxByOrNull { it["version"].toString() }
            ?: return fail(1, "暂无该协议")
        return ok(
            mapOf(
                "id" to p["id"], "source" to call.query["source"], "type" to p["type"], "policyTitle" to p["title"],
                "policyContent" to p["content"], "version" to p["version"],
                "url" to "${call.origin}/files/${File(p["file"].toString()).name}",
            )
        )
    }

    private fun advertisement(call: Call): Any {
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        val ad = advertisements.find {
            it["dataType"] == call.query["dataType"] && it["startDate"].toString() <= today && today <= it["endDate"].toString()
        } ?: return fail(1, "暂无广告")
        return ok(ad.filterKeys { it != "file" } + ("img" to "${call.origin}/files/${File(ad["file"].toString()).name}"))
    }

    private fun lastApk(call: Call): Any {
        val apk = apks.filter { it["category"] == call.query["category"] && it["type"] == (call.query["type"] ?: "0") }
            .maxByOrNull { it["versionCode"].toString().toInt() } ?: return fail(1, "暂无新版本")
        return ok(
            mapOf(
                "versionCode" to apk["versionCode"], "versionName" to apk["versionName"], "updateContent" to apk["updateContent"],
                "isForceUpdate" to apk["isForceUpdate"].toString().toInt(), "category" to apk["category"].toString().toInt(),
                "type" to apk["type"].toString().toInt(), "apkUrl" to "${call.origin}/files/${File(apk["file"].toString()).name}",
            )
        )
    }

    // --- files and faces ---

    private fun putObject(call: Call): Any {
        val (name, bytes) = call.parts["file"] ?: return fail(1, "缺少文件")
        val stored = store(name ?: "file", bytes, call.origin)
        val action = call.field("action") ?: return ok(stored)
        val result = when (action) {
            "face_face_search_by_person_face_add" -> faceAdd(call, bytes, stored["fileUrl"].toString())
            else -> mapOf("message" to "不支持的操作: $action")
        }
        return ok(stored + ("actionResult" to mapOf(action to result)))
    }

    /**
     * Adds the photo to the person's faces. The first photo enrols the person; a later one must look like
     * the enrolled ones (average-hash distance), else it goes to manual review (face status "wait").
     */
    private fun faceAdd(call: Call, bytes: ByteArray, url: String): Map<String, Any?> {
        val user = byWorkCode(call.field("req_person_id")) ?: return mapOf("message" to "人员不存在")
        val hash = averageHash(bytes) ?: return mapOf("message" to "图片无法识别")
        // A face under review or rejected ("wait", "unpass") is not enrolled again by an upload.
        val match = if (user.faceHashes.isEmpty()) user.faceStatus.let { it == null || it.startsWith("sign") }
        else user.faceHashes.any { java.lang.Long.bitCount(it xor hash) <= 10 }
        if (match) {
            user.faceHashes += hash
            user.faceStatus = "pass"
            user.facePhoto = user.facePhoto ?: url
        } else {
            user.faceStatus = "wait"
        }
        val person = mapOf("req_person_id" to user.workCode, "req_person_name" to call.field("req_person_name"), "match" to match)
        return mapOf("message" to if (match) "人脸已添加" else "人脸不匹配，已转人工审核", "result" to mapOf("face_search_by_person" to listOf(person)))
    }

    /** 64-bit average hash of an 8x8 grey thumbnail, or null when the bytes are no image. */
    private fun averageHash(bytes: ByteArray): Long? {
        val image = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull() ?: return null
        val grey = IntArray(64) { i ->
            val rgb = image.getRGB((i % 8) * image.width / 8, (i / 8) * image.height / 8)
            ((rgb shr 16 and 255) + (rgb shr 8 and 255) + (rgb and 255)) / 3
        }
        val mean = grey.average()
        return grey.foldIndexed(0L) { i, acc, g -> if (g >= mean) acc or (1L shl i) else acc }
    }

    private fun facialRecognition(call: Call): Any {
        val user = byWorkCode(call.json()["workCode"]?.toString()) ?: return fail(1, "工号不存在，请联系管理员")
        val type = user.faceStatus ?: "sign"
        val session = if (type == "pass" || type.startsWith("sign")) loginData(user, call) else null
        val msg = when (type) {
            "wait" -> "人脸信息审核中，请耐心等待"
            "unpass" -> "人脸信息审核未通过，请联系管理员"
            "pass" -> null
            else -> "请先采集人脸信息"
        }
        return ok(
            mapOf(
                "type" to type, "photo" to user.facePhoto, "facialRecognitionCheckInterval" to faceCheckInterval, "msg" to msg,
                "loginResult" to session?.let { mapOf("accessToken" to it["accessToken"], "refreshToken" to it["refreshToken"], "id" to user.id, "sourceId" to tenants[user.tenants.first()]?.get("sourceId")) },
            )
        )
    }

    // --- business services (business token) ---

    private fun obsParameter(call: Call): Any {
        sessionUser(call) ?: return fail(401, "登录已失效，请重新登录")
        return ok(
            mapOf(
                "accessKey" to obs["accessKey"], "secretKey" to obs["secretKey"], "bucketName" to obs["bucketName"],
                "endPoint" to "http://${obs["host"]}:${call.port}", "viewDNS" to "${call.origin}/obs/${obs["bucketName"]}/",
            )
        )
    }

    private fun gpsPicture(call: Call): Any {
        sessionUser(call) ?: return fail(401, "登录已失效，请重新登录")
        val (name, bytes) = call.parts["file"] ?: return fail(1, "缺少文件")
        val stored = store(name ?: "gps.jpg", bytes, call.origin)
        return ok(mapOf("code" to "200", "message" to "上传成功", "data" to stored["fileUrl"]))
    }

    private fun saveLog(call: Call): Any {
        sessionUser(call) ?: return fail(401, "登录已失效，请重新登录")
        val entry = call.json() + mapOf("id" to "${logs.size + 1}", "time" to now())
        logs += entry
        return ok(entry["id"])
    }

    private companion object {
        @Suppress("UNCHECKED_CAST")
        fun list(value: Any?) = (value as List<Map<String, Any?>>?).orEmpty()
    }
}
