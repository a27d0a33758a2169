package com.fenlenor.util

import com.fenlenor.extensions.toHex
import java.io.FileInputStream
import java.io.IOException

/**
 * 获取文件类型
 */
object FileType {

    /**
     * 文件类型对应的头16进制字符串
     */
    private val mFileTypes: Map<String, String> = mapOf(
        "89504E47" to "png",
        "FFD8FF" to "jpg",
        "474946383761" to "gif",
        "474946383961" to "gif",
        "52494646" to "webp",
        "49492A00" to "tif",
        "424D" to "bmp",
        "41433130" to "dwg", // CAD
        "38425053" to "psd",
        "7B5C727466" to "rtf", // 日记本
        "3C3F786D6C" to "xml",
        "68746D6C3E" to "html",
        "44656C69766572792D646174653A" to "eml", // 邮件
        "D0CF11E0" to "doc",
        "5374616E64617264204A" to "mdb",
        "252150532D41646F6265" to "ps",
        "255044462D312E" to "pdf",
        "504B0304" to "zip",
        "52617221" to "rar",
        "57415645" to "wav",
        "41564920" to "avi",
        "2E524D46" to "rm",
        "000001BA" to "mpg",
        "000001B3" to "mpg",
        "6D6F6F76" to "mov",
        "3026B2758E66CF11" to "asf",
        "4D546864" to "mid",
        "1F8B08" to "gz"
    )

    /**
     * 字节数组头部hex字符串最大长度
     */
    private val maxLength by lazy {
        // Length in hex characters of the longest key, 28 here; the 30 fallback applies only to an
        // empty map.
        mFileTypes.keys.maxOfOrNull { it.length } ?: 30
    }

    /**
     * 获取文件类型
     * @param filePath 文件路径
     * @return 文件扩展名
     */
    @Throws(IOException::class)
    fun getFileType(filePath: String): String {
        return FileInputStream(filePath).use { stream ->
            val byteArray = ByteArray(maxLength)
            var total = 0
            // read may return fewer bytes than asked, so loop until the buffer is full or the
            // stream ends.
            while (total < maxLength) {
                val read = stream.read(byteArray, total, maxLength - total)
                // 文件长度不足时停止读取
                if (read < 0) break
                total += read
            }

            getFileType(byteArray)
        }
    }

    /**
     * 获取文件类型
     * @param value 文件
     * @return 文件扩展名, Unknown: 未知
     */
    fun getFileType(value: ByteArray): String {
        // RIFF containers are first checked for a wav or avi form type at byte offset 8.
        // Otherwise keys are tried in map order and matched ignoring case; the first prefix match
        // wins, otherwise "Unknown".
        value.toHex(0, if (value.size >= maxLength) maxLength else value.size).let { hex ->
            if (hex.startsWith("52494646", true)) {
                mFileTypes.entries.firstOrNull {
                    (it.value == "wav" || it.value == "avi") && hex.startsWith(it.key, 16, true)
                }?.let { return it.value }
            }
            return mFileTypes.entries.firstOrNull { hex.startsWith(it.key, true) }?.value ?: "Unknown"
        }
    }
}
