package com.evmedex.im.view.face

import android.content.Context
import android.media.Image
import com.fenlenor.log.Logger
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveImageToFile(context: Context, image: Image): File {
    return withContext(Dispatchers.IO) {
        var output: FileOutputStream? = null
        try {
            // Only plane 0 is written as-is, which is a valid JPEG only for JPEG-format images,
            // where the encoded bytes fill that one plane.
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)

            // Two saves in the same millisecond share this name, and the second overwrites the
            // first.
            val fileName = "face_${System.currentTimeMillis()}.jpg"
            val file = File(context.cacheDir, fileName)
            output = FileOutputStream(file)
            output.write(bytes)
            output.flush()

            Logger.i("图片保存成功: ${file.absolutePath}, 大小: ${file.length()} bytes")
            file
        } catch (e: Exception) {
            throw Exception("保存图片失败: ${e.message}", e)
        } finally {
            output?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    Logger.e("关闭输出流失败: ${e.message}")
                }
            }
            // 注意：这里不关闭 Image
        }
    }
}
