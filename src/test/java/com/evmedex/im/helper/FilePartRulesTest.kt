package com.evmedex.im.helper

import com.evmedex.im.view.web.WebHome
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilePartRulesTest {
    @After
    fun close() = WebHome.closeAll()

    private val mib = 1024 * 1024L

    @Test
    fun partsAre1MibRoundedUpAndAtMost10000() {
        val task = FilePartTaskInfo(FileData())
        FilePartHelper.computePageSize(task, 5 * mib + 1)
        assertEquals(6, task.partCount)
        assertEquals(mib, task.pageSize)

        FilePartHelper.computePageSize(task, 20000 * mib)
        assertEquals(10000, task.partCount)
        assertEquals(2 * mib, task.pageSize)
    }

    @Test
    fun aResumedUploadSendsOnlyTheMissingParts() = runBlocking {
        val activity = FileJobs.page().activity
        val bytes = ByteArray((2.5 * mib).toInt()) { (it % 241).toByte() }
        val data = File(activity.cacheDir, "resume.bin").apply { writeBytes(bytes) }.toFileData(projectId = "P2")
        HuaWeiOBSHelper.initOBS()
        // A first run stored part 2 (from other bytes) before it broke off.
        val task = FilePartTaskInfo(data, id = HuaWeiOBSHelper.getUploadPartId(data.objectName))
        val earlier = File(activity.cacheDir, "earlier.bin").apply { writeBytes(ByteArray(mib.toInt()) { 7 }) }
        task.successUploadPartInfo[2] = HuaWeiOBSHelper.uploadFilePartByFile(data.objectName, task.id, 2, earlier.path, 0, mib)
        task.isError.set(true)
        FilePartHelper.uploadTaskMap[data.fileKey] = task

        FilePartHelper.initUploadPartInfo(task)
        assertEquals(listOf(FilePart(1, 0, mib), FilePart(3, 2 * mib, mib / 2)), task.filePartList)

        val url = HuaWeiOBSHelper.upload(data)
        val expected = bytes.copyOf().also { ByteArray(mib.toInt()) { 7 }.copyInto(it, mib.toInt()) }
        assertArrayEquals(expected, URL(url).readBytes())
    }
}
