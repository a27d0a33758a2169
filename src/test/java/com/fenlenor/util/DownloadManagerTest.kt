package com.fenlenor.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Downloads through DownloadManager from a server on 127.0.0.1, as the download plugin and the
 * app upgrade do.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DownloadManagerTest {

    private lateinit var server: HttpServer
    private val files = mutableMapOf<String, ByteArray>()
    private val url get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun imageIsScaledIntoTheBoundsAndTheSizeLimit() = runBlocking {
        // Wide enough to exceed maxW and tall enough that fitting the width still exceeds maxH.
        val src = Bitmap.createBitmap(1000, 3000, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(src)
        val paint = Paint()
        val random = Random(7)
        for (y in 0 until 3000 step 20) for (x in 0 until 1000 step 20) {
            paint.color = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256))
            canvas.drawRect(x.toFloat(), y.toFloat(), x + 20f, y + 20f, paint)
        }
        files["/pic/photo.jpg"] = ByteArrayOutputStream().use { src.compress(Bitmap.CompressFormat.JPEG, 100, it); it.toByteArray() }

        val info = DownloadManager.downloadFile("$url/pic/photo.jpg?token=1")

        assertEquals("photo.jpg", info.fileName)
        assertTrue(info.isImage)
        val file = info.file!!
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val compressInfo = ImageCompressInfo()
        assertTrue("${bounds.outWidth}x${bounds.outHeight}", bounds.outWidth <= compressInfo.maxW && bounds.outHeight <= compressInfo.maxH)
        assertEquals(compressInfo.maxH, bounds.outHeight)
        assertTrue("${file.length()} bytes", file.length() <= compressInfo.maxSize)
    }

    @Test
    fun fileKeepsItsBytesAndReportsFullProgress() = runBlocking {
        val apk = Random(3).nextBytes(200 * 1024)
        files["/app.apk"] = apk
        var last = 0L to 0L

        val info = DownloadManager.downloadFile("$url/app.apk", "apk/upgrade.apk") { progress, total -> last = progress to total }

        var success = false
        DownloadManager.getResult(info) { _, isSuccess, _ -> success = isSuccess }
        assertTrue(success)
        assertArrayEquals(apk, info.file!!.readBytes())
        assertEquals(apk.size.toLong() to apk.size.toLong(), last)
    }

    @Test
    fun failedRequestIsReportedAsFailure() = runBlocking {
        val info = DownloadManager.downloadFile("$url/missing.apk")

        var result: Pair<Boolean, String>? = null
        DownloadManager.getResult(info) { _, isSuccess, message -> result = isSuccess to message }
        assertEquals(false to "下载失败", result)
        assertFalse(info.saveFile.length() > 0)
    }

    @Test
    fun aBatchTaskIsSavedToItsOwnFile() {
        val src = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        files["/pic/photo"] = ByteArrayOutputStream().use { src.compress(Bitmap.CompressFormat.JPEG, 90, it); it.toByteArray() }
        val task = TaskInfo(url = "$url/pic/photo", file = CacheFileUtils.getDownloadFile("batch_photo.jpg"))

        DownloadManager.downloadFileBatch(task)

        val end = System.currentTimeMillis() + 10_000
        while (!task.file.exists() && System.currentTimeMillis() < end) Thread.sleep(50)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(task.file.absolutePath, bounds)
        assertEquals(60 to 40, bounds.outWidth to bounds.outHeight)
    }
}
