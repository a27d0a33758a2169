/*
 * Holds the shared state of one file handled in parts: part count, part size, id and the parts,
 * plus atomic flags and a concurrent map and queues that several coroutines can read and update.
 */
package com.evmedex.im.helper

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

data class FilePartTaskInfo(
    val fileData: FileData,
    var partCount: Int = 0,
    /**
     * 每个分片的大小
     */
    var pageSize: Long = 1024 * 1024L,
    var id: String = "",
) {
    val successUploadPartInfo = ConcurrentHashMap<Int, String>()
    val filePartList: MutableList<FilePart> = mutableListOf()
    val isUpload = AtomicBoolean(false)
    val isError = AtomicBoolean(false)
    val isReady = AtomicBoolean(false)
    val cacheFile = ConcurrentLinkedQueue<File>()
    val pullFileList = ConcurrentLinkedQueue<String>()
    val objectName: String get() = fileData.objectName

    override fun toString(): String {
        // Data classes print only constructor properties, so the fields declared in the body are
        // appended here by hand.
        return "FilePartTaskInfo(fileData=$fileData, partCount=$partCount, pageSize=$pageSize, id=$id)" + "isUpload:$isUpload,isError:$isError,isReady:$isReady,objectName:$objectName,filePartList:$filePartList,successUploadPartInfo:$successUploadPartInfo"
    }
}
