/*
 * Reads and writes OSSUploadData as a JSON object with nine optional fields. Eight string fields
 * share one nullable string adapter, and actionResult goes through a nullable ActionResult
 * adapter; both are resolved from Moshi at construction. fromJson starts every field at null, so
 * absent keys, explicit nulls and unknown keys never cause a failure here. toJson writes the nine
 * names in a fixed order and passes null properties to the adapters as null.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class OSSUploadDataJsonAdapter(
        moshi: Moshi
) : JsonAdapter<OSSUploadData>() {
    /**
     * Indices run from fileId at 0 to actionResult at 8 and must match the when branches in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("fileId",
            "filename", "fileSize", "objectName", "contentType", "fileUrl", "localFileUrl",
            "tempFileUrl", "actionResult")

    /**
     * This adapter is nullable, so a JSON null becomes null instead of an error; all eight string
     * properties share it.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "fileId")

    /**
     * The JSON shape of actionResult is whatever the adapter Moshi resolves for ActionResult reads
     * and writes.
     */
    private val nullableActionResultAdapter: JsonAdapter<ActionResult?> =
            moshi.adapter(ActionResult::class.java, emptySet(), "actionResult")

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("OSSUploadData").append(')')
    }

    override fun fromJson(reader: JsonReader): OSSUploadData {
        var fileId: String? = null
        var filename: String? = null
        var fileSize: String? = null
        var objectName: String? = null
        var contentType: String? = null
        var fileUrl: String? = null
        var localFileUrl: String? = null
        var tempFileUrl: String? = null
        var actionResult: ActionResult? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, so its last occurrence wins.
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well as the name keeps the reader aligned on the next
                    // entry.
                    reader.skipValue()
                }
                // No branch checks for null, because every constructor parameter accepts null.
                0 -> fileId = nullableStringAdapter.fromJson(reader)
                1 -> filename = nullableStringAdapter.fromJson(reader)
                2 -> fileSize = nullableStringAdapter.fromJson(reader)
                3 -> objectName = nullableStringAdapter.fromJson(reader)
                4 -> contentType = nullableStringAdapter.fromJson(reader)
                5 -> fileUrl = nullableStringAdapter.fromJson(reader)
                6 -> localFileUrl = nullableStringAdapter.fromJson(reader)
                7 -> tempFileUrl = nullableStringAdapter.fromJson(reader)
                // The nested value is handed whole to the ActionResult adapter, which consumes it
                // completely.
                8 -> actionResult = nullableActionResultAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // Keys that never appear stay null, so an input of {} yields an OSSUploadData with all
        // nine properties null.
        return OSSUploadData(
                fileId = fileId,
                filename = filename,
                fileSize = fileSize,
                objectName = objectName,
                contentType = contentType,
                fileUrl = fileUrl,
                localFileUrl = localFileUrl,
                tempFileUrl = tempFileUrl,
                actionResult = actionResult
        )
    }

    override fun toJson(writer: JsonWriter, value: OSSUploadData?) {
        // A null value is rejected instead of being written; wrap the adapter in nullSafe() to
        // write nullable values.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("fileId")
        nullableStringAdapter.toJson(writer, value.fileId)
        writer.name("filename")
        nullableStringAdapter.toJson(writer, value.filename)
        writer.name("fileSize")
        nullableStringAdapter.toJson(writer, value.fileSize)
        writer.name("objectName")
        nullableStringAdapter.toJson(writer, value.objectName)
        writer.name("contentType")
        nullableStringAdapter.toJson(writer, value.contentType)
        writer.name("fileUrl")
        nullableStringAdapter.toJson(writer, value.fileUrl)
        writer.name("localFileUrl")
        nullableStringAdapter.toJson(writer, value.localFileUrl)
        writer.name("tempFileUrl")
        nullableStringAdapter.toJson(writer, value.tempFileUrl)
        writer.name("actionResult")
        // The nested object is delegated to the ActionResult adapter before the enclosing object
        // is closed.
        nullableActionResultAdapter.toJson(writer, value.actionResult)
        writer.endObject()
    }
}
