package com.evmedex.im.helper

import com.evmedex.im.helper.FileUploadHelper.fileName
import com.evmedex.im.helper.FileUploadHelper.fileSuffix
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MimeRulesTest {

    @Test
    fun theMimeTypeAndObjectNameComeFromTheSuffix() {
        assertEquals("IMG_01.JPG", "https://cdn.example/a.b/IMG_01.JPG?x=1.png".fileName())
        assertEquals("jpg", "https://cdn.example/a.b/IMG_01.JPG?x=1.png".fileSuffix())
        assertEquals("", "https://cdn.example/a.b/README".fileSuffix())

        val photo = File("/sdcard/IMG_01.PNG").toFileData(flag = "GPS", projectId = "P9")
        assertEquals("image/png", photo.mimeType)
        assertTrue(Regex("GPS/\\d{4}/\\d{2}/\\d{2}/P9/\\w{32}_android\\.PNG").matches(photo.objectName))
        assertTrue(photo.isImage())

        val unknown = File("/sdcard/data.qqzz").toFileData()
        assertEquals("*/*", unknown.mimeType)
        assertFalse(unknown.isImage() || unknown.isVideo())
        assertTrue(File("/sdcard/clip.MOV").toFileData().isVideo())
    }
}
