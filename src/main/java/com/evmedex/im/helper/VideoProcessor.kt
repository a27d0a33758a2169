/*
 * Compresses a video with FFmpeg and burns in a watermark made of a 32x32 icon and two lines of
 * text near the bottom left. Both the input file and the icon must exist, or onComplete(false) is
 * called at once. Otherwise the command runs asynchronously and onComplete gets true only when
 * FFmpeg returns 0. cancelProcessing stops the running FFmpeg job.
 */
package com.evmedex.im.helper

import com.fenlenor.log.Logger
import com.arthenica.mobileffmpeg.FFmpeg
import java.io.File

object VideoProcessor {
    
    fun compressAndAddWatermark(
        inputPath: String,
        outputPath: String,
        firstLineText: String,
        secondLineText: String,
        fontPath: String,
        iconPath: String,
        onComplete: (Boolean) -> Unit
    ) {
        // 检查文件是否存在
        val inputFile = File(inputPath)
        val iconFile = File(iconPath)
        
        if (!inputFile.exists() || !iconFile.exists()) {
            Logger.e("VideoProcessor", "输入文件不存在 - input: ${inputFile.exists()}, icon: ${iconFile.exists()}")
            onComplete(false)
            return
        }
        
        // 压缩视频并添加水印
        val cmd = arrayOf(
            "-i", inputPath,
            "-i", iconPath,  // 第二个输入是图标
            "-filter_complex", 
            // 分别处理水印图片和文字水印
            "[1:v]scale=32:32[icon];" +  // 缩放图片到32x32
            "[0:v][icon]overlay=x=10:y=H-35," +  // 叠加图片
            // 添加第一行文字水印
            "drawtext=fontfile='$fontPath':text='${firstLineText.replace(":", ".").replace("'", "'\\\\\\''")}':fontsize=24:fontcolor=white:x=10:y=H-60," +
            // 添加第二行文字水印
            "drawtext=fontfile='$fontPath':text='${secondLineText.replace("'", "'\\\\\\''")}':fontsize=24:fontcolor=white:x=40:y=H-30",
            "-c:v", "libx264",     // 使用 H.264 编码
            "-crf", "28",          // 压缩质量，值越大压缩率越高(0-51)
            "-preset", "medium",   // 压缩速度和质量的平衡
            "-c:a", "aac",         // 音频编码器
            "-b:a", "128k",        // 音频比特率
            outputPath
        )
        
        // onComplete runs from FFmpeg's completion callback, so the caller must not expect it on
        // its own thread.
        FFmpeg.executeAsync(cmd) { _, returnCode ->
            Logger.d("VideoProcessor", "FFmpeg return code: $returnCode")
            onComplete(returnCode == 0)
        }
    }
    
    fun cancelProcessing() {
        FFmpeg.cancel()
    }
}
