package stubserver

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import stubserver.StubServer.Call

/**
 * Stand-in for the Huawei OBS bucket that helper/HuaWeiOBSHelper writes to through the OBS SDK: the part
 * of the OBS REST API that the upload code calls (put object, initiate / upload part / list parts /
 * complete / abort multipart upload), addressed as <bucket>.<host> like OBS. Objects are files under
 * the server's data folder and are served back at /obs/<bucket>/<key> (the viewDNS it hands out).
 */
class Obs(config: Map<*, *>, private val dir: File) {

    private val host = config["host"].toString()
    private val bucket = config["bucketName"].toString()
    private val accessKey = config["accessKey"].toString()

    /** uploadId -> object key of a multipart upload in progress. */
    private val uploads = mutableMapOf<String, String>()

    fun isObsHost(hostHeader: String?) = hostHeader?.substringBefore(':')?.endsWith(".$host") == true

    fun viewFile(path: String): File? = File(dir, path).takeIf { !path.contains("..") }

    fun api(call: Call) {
        val requestBucket = call.header("Host")!!.substringBefore(':').removeSuffix(".$host")
        if (requestBucket != bucket) return error(call, 404, "NoSuchBucket", "The specified bucket does not exist")
        val auth = call.header("Authorization")
        if (auth != null && auth.substringAfter(' ').substringBefore(':') != accessKey) {
            return error(call, 403, "InvalidAccessKeyId", "The access key Id you provided does not exist in our records.")
        }
        val key = call.path.removePrefix("/")
        val uploadId = call.query["uploadId"]
        if (uploadId != null && uploads[uploadId] != key) return error(call, 404, "NoSuchUpload", "The specified upload does not exist.")
        val partsDir = File(dir, ".uploads/$uploadId")
        when {
            // Bucket requests, such as the SDK's API-version check.
            key.isEmpty() -> call.send(200, null, ByteArray(0), mapOf("x-obs-api" to "3.0"))
            call.method == "PUT" && uploadId == null -> {
                val bytes = call.body
                File(dir, "$bucket/$key").apply { parentFile.mkdirs(); writeBytes(bytes) }
                call.send(200, null, ByteArray(0), mapOf("ETag" to etag(bytes)))
            }
            call.method == "POST" && "uploads" in call.query -> {
                val id = UUID.randomUUID().toString().replace("-", "")
                uploads[id] = key
                xml(call, "InitiateMultipartUploadResult", "<Bucket>$bucket</Bucket><Key>${esc(key)}</Key><UploadId>$id</UploadId>")
            }
            call.method == "PUT" -> {
                val number = call.query["partNumber"]?.toIntOrNull() ?: return error(call, 400, "InvalidArgument", "partNumber")
                val bytes = call.body
                File(partsDir, "$number").apply { parentFile.mkdirs(); writeBytes(bytes) }
                call.send(200, null, ByteArray(0), mapOf("ETag" to etag(bytes)))
            }
            call.method == "GET" -> {
                val parts = parts(partsDir).joinToString("") { (n, f) ->
                    "<Part><PartNumber>$n</PartNumber><LastModified>${java.time.Instant.ofEpochMilli(f.lastModified())}</LastModified>" +
                        "<ETag>${etag(f.readBytes())}</ETag><Size>${f.length()}</Size></Part>"
                }
                val last = parts(partsDir).lastOrNull()?.first ?: 0
                xml(
                    call, "ListPartsResult", "<Bucket>$bucket</Bucket><Key>${esc(key)}</Key><UploadId>$uploadId</UploadId>" +
                        "<PartNumberMarker>${call.query["part-number-marker"] ?: 0}</PartNumberMarker><NextPartNumberMarker>$last</NextPartNumberMarker>" +
                        "<MaxParts>1000</MaxParts><IsTruncated>false</IsTruncated>$parts"
                )
            }
            call.method == "POST" -> {
                val stored = parts(partsDir).toMap()
                val asked = Regex("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>").findAll(String(call.body))
                    .map { it.groupValues[1].toInt() to it.groupValues[2] }.toList()
                if (asked.isEmpty() || asked.any { (n, tag) -> stored[n]?.let { etag(it.readBytes()) } != tag }) {
                    return error(call, 400, "InvalidPart", "One or more of the specified parts could not be found.")
                }
                val bytes = asked.sortedBy { it.first }.fold(ByteArray(0)) { acc, (n, _) -> acc + stored.getValue(n).readBytes() }
                File(dir, "$bucket/$key").apply { parentFile.mkdirs(); writeBytes(bytes) }
                partsDir.deleteRecursively()
                uploads.remove(uploadId)
                xml(
                    call, "CompleteMultipartUploadResult",
                    "<Location>${call.origin}/${esc(key)}</Location><Bucket>$bucket</Bucket><Key>${esc(key)}</Key><ETag>${etag(bytes)}</ETag>"
                )
            }
            call.method == "DELETE" -> {
                partsDir.deleteRecursively()
                uploads.remove(uploadId)
                call.send(204, null, ByteArray(0))
            }
            else -> error(call, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.")
        }
    }

    private fun parts(partsDir: File) =
        partsDir.listFiles().orEmpty().mapNotNull { f -> f.name.toIntOrNull()?.let { it to f } }.sortedBy { it.first }

    private fun etag(bytes: ByteArray) =
        "\"" + MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) } + "\""

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun xml(call: Call, root: String, content: String) = call.send(
        200, "application/xml",
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><$root xmlns=\"http://obs.myhwclouds.com/doc/2015-06-30/\">$content</$root>".toByteArray()
    )

    private fun error(call: Call, status: Int, code: String, message: String) = call.send(
        status, "application/xml",
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>$code</Code><Message>$message</Message></Error>".toByteArray()
    )
}
