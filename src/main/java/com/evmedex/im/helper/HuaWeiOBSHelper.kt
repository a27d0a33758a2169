/*
 * Uploads files and byte arrays to a Huawei OBS bucket and returns public addresses built as
 * viewDNS plus the object key. The lateinit endpoint, keys, bucket and viewDNS come from
 * AppRepository through initOBS, which must have succeeded before any other call, because every
 * request reads them. Each operation opens its own ObsClient in useObsClient and closes it
 * afterwards. Multipart uploads go through getUploadPartId, then part uploads that each return an
 * ETag, then completeFilePart or mergeUploadPart, with abortUploadFilePart to cancel. Video frames
 * can also be taken at given times and uploaded as pictures.
 */
package com.evmedex.im.helper

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.fenlenor.image.toByteArray
import com.fenlenor.log.Logger
import com.fenlenor.util.CacheFileUtils
import com.fenlenor.util.ContextHolder
import com.obs.services.ObsClient
import com.obs.services.ObsConfiguration
import com.obs.services.model.AbortMultipartUploadRequest
import com.obs.services.model.AccessControlList
import com.obs.services.model.InitiateMultipartUploadRequest
import com.obs.services.model.ListPartsRequest
import com.obs.services.model.ListPartsResult
import com.obs.services.model.CompleteMultipartUploadRequest
import com.obs.services.model.PartEtag
import com.obs.services.model.PutObjectRequest
import com.obs.services.model.UploadPartRequest
import com.evmedex.im.model.network.HwObsConfig
import com.evmedex.im.model.repository.AppRepository
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("JoinDeclarationAndAssignment")
object HuaWeiOBSHelper {
    private lateinit var endPoint: String
    private lateinit var accessKey: String
    private lateinit var secretKey: String
    private lateinit var bucketName: String
    private lateinit var viewDNS: String
    /**
     * Only accessKey is checked, which is enough because setHwObsConfig assigns all five fields
     * together.
     */
    private val initialized: Boolean
        get() = ::accessKey.isInitialized

    /**
     * A null config leaves every field unset, so initialized stays false and initOBS fetches
     * again on its next call.
     */
    private fun setHwObsConfig(config: HwObsConfig?) {
        config ?: return
        endPoint = config.endPoint
        accessKey = config.accessKey
        secretKey = config.secretKey
        bucketName = config.bucketName
        viewDNS = config.viewDNS
    }

    suspend fun initOBS() {
        if (!initialized) {
            setHwObsConfig(AppRepository.getHwObsConfig())
        }
    }

    suspend fun upload(objectName: String, fileBytes: ByteArray): String {
        // OBS client calls block, so the work runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            useObsClient { obsClient ->
                fileBytes.inputStream().use {
                    val putObjectRequest = PutObjectRequest(bucketName, objectName, it)
                    // With a public-read ACL, the returned viewDNS address can be fetched without
                    // credentials.
                    putObjectRequest.acl = AccessControlList.REST_CANNED_PUBLIC_READ
                    putObjectRequest.isAutoClose = true
                    val putObject = obsClient.putObject(putObjectRequest)
                    // For example, viewDNS "V/" and object key "img/1.png" give "V/img/1.png".
                    viewDNS + putObject.objectKey
                }
            }
        }
    }

    /**
     * FilePartHelper's startTask runs the transfer for fileData, and all three callbacks here only
     * log progress or errors.
     */
    suspend fun upload(fileData: FileData): String = with(FilePartHelper) {
        fileData.startTask(partCallback = { k: String, c: Int, t: Int ->
            Logger.e("k:$k   c:$c  t:$t ")
        }, partError = { k: String, index: Int, t: Throwable? ->
            Logger.e("k:$k   index:$index error:$t")
        }, error = { t: Throwable? ->
            Logger.e("k:${fileData.fileKey}   error:$t")
        })
    }


    /**
     * The address that an object key is served under.
     */
    val COMMON_URL get() = viewDNS

    /**
     * Writes partSize bytes of input to a cache file, hands it to partFile and uploads it as part partNumber of
     * uploadId; returns the part's ETag.
     */
    suspend fun uploadPartFromStream(
        objectName: String, uploadId: String, partNumber: Int,
        input: InputStream, partSize: Long, partFile: (FilePartCacheHolder) -> Unit
    ): String {
        val file = CacheFileUtils.getTempFile(".part")
        // This reads at most partSize bytes, and use closes input afterwards, so each stream
        // serves a single part.
        file.writeBytes(input.use { it.readNBytes(partSize.toInt()) })
        // The caller receives the cache file before the upload starts, so it can track that file.
        partFile(FilePartCacheHolder(file))
        // The offset is 0 because the temp file holds only this part's bytes.
        return uploadFilePartByFile(objectName, uploadId, partNumber, file.absolutePath, 0, partSize)
    }

    /**
     * Completes uploadId with the parts the server holds; false when that fails.
     */
    suspend fun mergeUploadPart(uploadId: String, objectName: String): Boolean = runCatching {
        // The map goes from part number to ETag, and a repeated part number keeps the last ETag
        // listed.
        val parts = mutableMapOf<Int, String>()
        listParts(objectName, uploadId) { result -> result.multipartList.forEach { parts[it.partNumber] = it.etag } }
        // completeFilePart returns viewDNS plus the key, so a non-empty result means success, and
        // any exception becomes false.
        completeFilePart(objectName, uploadId, parts).isNotEmpty()
    }.getOrDefault(false)

    /**
     * Deletes the object served at url.
     */
    fun deleteFile(url: String) = useObsClient { it.deleteObject(bucketName, url.removePrefix(viewDNS)) }

    fun abortUploadFilePart(objectName: String, uploadId: String) = useObsClient {
        // Returns true once the abort call returns, and false after printing the stack trace.
        runCatching {
            it.abortMultipartUpload(AbortMultipartUploadRequest(bucketName, objectName, uploadId))
            true
        }.onFailure {
            it.printStackTrace()
        }.getOrDefault(false)
    }

    fun listParts(objectName: String, uploadId: String, block: (ListPartsResult) -> Unit) =
        useObsClient {
            val request: ListPartsRequest = ListPartsRequest(bucketName, objectName)
            request.uploadId = uploadId
            // Each page goes to block before the marker moves past it. The loop ends on the first
            // page that is not truncated.
            do {
                val listPartsResult: ListPartsResult = it.listParts(request)
                block.invoke(listPartsResult);
                request.setPartNumberMarker(listPartsResult.nextPartNumberMarker.toInt());
                // 如果列举结果被截断，继续列举
            } while (listPartsResult.isTruncated)

        }


    suspend fun completeFilePart(
        objectName: String,
        uploadId: String,
        partInfo: Map<Int, String>
    ): String {
        return withContext(Dispatchers.IO) {
            useObsClient {
                val partETags = (arrayListOf<PartEtag>())
                // Parts are listed in ascending part number, so keys {3, 1, 2} yield parts 1, 2,
                // 3.
                partInfo.keys.sorted().forEach { index ->
                    val partEtag = partInfo[index]
                    partETags.add(
                        PartEtag(
                            partEtag,
                            index
                        )
                    )
                }
                val result = it.completeMultipartUpload(
                    CompleteMultipartUploadRequest(
                        bucketName,
                        objectName,
                        uploadId,
                        partETags
                    )
                )
                Logger.e(result)
                viewDNS + result.objectKey
            }
        }
    }

    suspend fun getUploadPartId(
        objectName: String,
    ): String {
        return withContext(Dispatchers.IO) {
            useObsClient {
                val request =
                    InitiateMultipartUploadRequest(bucketName, objectName).apply {
                        // The ACL is set when the upload starts, so the object that the parts
                        // later form is public-read.
                        acl = AccessControlList.REST_CANNED_PUBLIC_READ
                    }
                val result = it.initiateMultipartUpload(
                    request
                )
                // Every later part, list, complete or abort call needs this upload id.
                result.uploadId
            }
        }
    }

    suspend fun getVideoPictureAndUploadObs(
        file: FileData,
        info: Map<Double, String>
    ): List<String> {
        return withContext(Dispatchers.IO) {
            val mmr = MediaMetadataRetriever()
            try {
                val picList = arrayListOf<String>()
                val content = file.withContent<Any?>()
                // The content may be a file path or a content Uri, and each form has its own
                // setDataSource overload.
                if (content.isSuccess && content.value is String) {
                    mmr.setDataSource(content.value)
                    content.setResult(Unit)
                }
                if (content.isSuccess && content.value is Uri) {
                    mmr.setDataSource(ContextHolder.get(), content.value)
                    content.setResult(Unit)
                }
                // The duration is in milliseconds. A missing value gives 0, which turns off the
                // clamping below.
                val endMS = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
                    ?: 0L
                info.forEach { (k, v) ->
                    var time = (k * 1000).toLong()
                    // A time past the end is pulled back to the end, so 12500 ms with a 10000 ms
                    // video becomes 10000.
                    if (1L <= endMS && endMS < time) {
                        time = endMS
                    }
                    // getFrameAtTime expects microseconds, hence the extra factor of 1000.
                    val bitMap = mmr.getFrameAtTime(time * 1000)
                    // When no frame is returned, that entry is skipped, so the result can be
                    // shorter than info.
                    bitMap?.let { bmp ->
                        val bytes = bmp.toByteArray()
                        // The bitmap is freed as soon as it is compressed, so it is not held
                        // during the upload.
                        bmp.recycle()
                        val pictureUri = upload(v, bytes)
                        picList.add(pictureUri)
                    }
                }
                picList
            } catch (e: Throwable) {
                e.printStackTrace()
                // The exception is logged and then rethrown, so callers still see the failure.
                throw e
            } finally {
                // The retriever is released on both success and failure.
                mmr.release()
            }
        }
    }


    suspend fun uploadFilePartByFile(
        objectName: String, uploadId: String, partIndex: Int,
        filePath: String, offset: Long, partSize: Long
    ): String =
        createPartRequest(objectName, uploadId, partIndex) {
            // The SDK reads partSize bytes of the file starting at offset as this part's body.
            it.file = File(filePath)
            it.offset = offset
            it.partSize = partSize
        }

    suspend fun uploadFilePartByInput(
        objectName: String, uploadId: String,
        partIndex: Int, input: InputStream
    ): String =
        createPartRequest(objectName, uploadId, partIndex) {
            // The whole stream becomes the part body.
            it.input = input
        }


    private suspend fun createPartRequest(
        objectName: String, uploadId: String,
        partIndex: Int,
        block: (UploadPartRequest) -> Unit
    ): String = withContext(Dispatchers.IO) {
        useObsClient {
            val request: UploadPartRequest =
                UploadPartRequest(bucketName, objectName).apply {
                    // Attaching an MD5 lets the server check the part content it receives.
                    isAttachMd5 = true
                    this.uploadId = uploadId
                    partNumber = partIndex
                    block.invoke(this)
                }
            val result = it.uploadPart(request)
            // The ETag is what completeFilePart later needs for this part number.
            result.etag
        }
    }

    /**
     * A fresh client is created per call, and use closes it even when block throws.
     */
    private fun <R> useObsClient(block: (obsClient: ObsClient) -> R): R =
        ObsConfiguration().apply {
            this.endPoint = HuaWeiOBSHelper.endPoint
            // 300000 ms, that is five minutes, is used for both the socket and the connection
            // timeout.
            this.socketTimeout = 300000
            this.connectionTimeout = 300000
        }.let {
            // 创建ObsClient实例
            ObsClient(accessKey, secretKey, it).use { client ->
                block.invoke(client)
            }
        }

}
