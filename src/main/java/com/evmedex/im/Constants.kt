/*
 * Holds app-wide settings: backend base URLs, the home page URL, shared colors, text sizes and
 * file directory names. The URL getters and homeUrl are recomputed on each read. The base URLs
 * switch to the host in the evmedex.server system property whenever it is set, and homeUrl is
 * rebuilt from the current tempUrl and action, so changing either takes effect on the next access.
 */
package com.evmedex.im

import com.fenlenor.extensions.pt2sp
import com.evmedex.im.helper.appendParams

/**
 * 常量统一维护
 */
object Constants {

    /**
     * The backend host, e.g. http://127.0.0.1:18080 for the stand-in server in stubs/ (system
     * property evmedex.server); unset, the URLs below keep their given hosts.
     */
    private val server: String? get() = System.getProperty("evmedex.server")?.trimEnd('/')

    val baseUrl get() = server?.let { "$it/dmsaasapi/" } ?: "https://app.example/dmsaasapi/"

    val businessUrl get() = server?.let { "$it/api/" } ?: "https://business.example/api/"

    val OSSUrl get() = server?.let { "$it/ossapi/" } ?: "https://oss.example:1024/api/"


    const val FACEFILENAME = "/FaceAI/Verify/"

    const val AppType = 0

    const val isDebug = false

    /**
     * While blank, homeUrl falls back to the default home page.
     */
    var tempUrl = ""

    /**
     * A non-blank tempUrl replaces the default page; a non-blank action is then added as an action
     * parameter through appendParams, whichever URL was chosen.
     */
    val homeUrl
        get() = when {
            tempUrl.isNotBlank() -> tempUrl
            else -> "https://app.example/#/pages/home/index"
        }.let { if (action.isNotBlank()) it.appendParams("action", action) else it }
    /**
     * Read by homeUrl on every access; left blank, the URL is returned without an action
     * parameter.
     */
    var action = ""


    object Color {


        val BLACK_101426 = android.graphics.Color.parseColor("#ff101426")

        val WHITE = android.graphics.Color.parseColor("#FFFFFF")
        val WHITE_e8ecf2 = android.graphics.Color.parseColor("#e8ecf2")

        val LGRAY = android.graphics.Color.parseColor("#F2F2F2")
        val GRAY = android.graphics.Color.parseColor("#737373")
        val GREEN = android.graphics.Color.parseColor("#43A047")
        val DIVIDER_GRAY = android.graphics.Color.parseColor("#FFECECEC")
        val RED = android.graphics.Color.parseColor("#FF4C3B")
        val BLUE = android.graphics.Color.parseColor("#2A61FF")
        val BLUE_34a0ee = android.graphics.Color.parseColor("#34a0ee")
        val TRANSLUCENT = android.graphics.Color.parseColor("#66000000")
        val BLACK = android.graphics.Color.parseColor("#000000")
    }

    object TextSize {
        /**
         * 最大号文字大小
         */
        val largest = 18f.pt2sp()

        /**
         * 大号文字大小
         */
        val large = 16f.pt2sp()

        /**
         * 普通文字大小
         */
        val normal = 14f.pt2sp()

        /**
         * 中号文字大小
         */
        val medium = 12f.pt2sp()
    }

    /**
     * File Directory
     */
    object FILE_DIR {
        /**
         * 图片
         */
        const val IMAGE = "image"

        /**
         * 视频
         */
        const val VIDEO = "video"

        /**
         * ImageLoader 缓存路径
         */
        const val IMAGE_LOADER_CACHE = "images"
    }
}
