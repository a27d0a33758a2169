package com.evmedex.im.helper

import com.evmedex.im.view.web.WebHome
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
    fun close() {
        FilePartHelper.release()
        WebHome.closeAll()
    }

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

    private fun file(name: String, size: Long, seed: Int) =
        File(FileJobs.page().activity.cacheDir, name).apply { writeBytes(ByteArray(size.toInt()) { ((it + seed) % 239).toByte() }) }

    @Test
    fun aListUploadAnswersOnceEveryFileIsUp() = runBlocking {
        val files = listOf(file("a.bin", 6 * mib, 1), file("b.bin", 5 * mib + 3, 2))
        val datas = files.map { it.toFileData(projectId = "P4") }.toMutableList()

        val urls = with(FilePartHelper) { datas.startTask(null, null) }

        assertEquals(files.map { it.readBytes().contentHashCode() }.toSet(), urls.values.map { URL(it).readBytes().contentHashCode() }.toSet())
    }

    @Test
    fun aFileThatWasNotUploadedIsNotReportedAsDone() = runBlocking {
        // The photo was deleted after it was picked, so none of its parts can be read.
        val source = file("gone.bin", 2 * mib, 5)
        val data = source.toFileData(projectId = "P7")
        source.delete()
        val messages = mutableListOf<String>()

        val url = with(FilePartHelper) { data.startTask(1, null, { _, _, msg -> messages += msg }, null) }

        assertEquals("", url)
        assertEquals(listOf("失败"), messages)
    }

    @Test
    fun eachStreamedPartSendsItsOwnSlice() = runBlocking {
        val source = file("streamed.bin", 2 * mib + mib / 2, 3)
        val data = source.toFileData(projectId = "P5")
        HuaWeiOBSHelper.initOBS()
        val task = FilePartHelper.initUploadPartInfo(FilePartTaskInfo(data))

        val name = with(FilePartHelper) { task.getUploadFilePartTask(callback = { _, _ -> }, partCallback = { _, _ -> }) }

        assertArrayEquals(source.readBytes(), URL(HuaWeiOBSHelper.COMMON_URL + name).readBytes())
    }

    @Test
    fun aPausedUploadContinues() = runBlocking {
        val source = file("paused.bin", 4 * mib, 4)
        val data = source.toFileData(projectId = "P6")
        // The user pauses as soon as the parts start.
        CoroutineScope(Dispatchers.IO).launch {
            with(FilePartHelper) { mutableListOf(data).startTask(null) { _, _, _ -> FilePartHelper.pause() } }
        }.join()

        FilePartHelper.continueTask()

        assertArrayEquals(source.readBytes(), URL(HuaWeiOBSHelper.COMMON_URL + data.objectName).readBytes())
    }
}
