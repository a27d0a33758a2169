/*
 * Reads and writes HwObsConfig, whose five string fields are all required and non-null. fromJson
 * rejects failure in two separate phases: an explicit JSON null fails immediately at that key,
 * while a key that never appears is only detected after the whole object has been read. Unknown
 * keys are skipped. toJson writes all five fields in a fixed order through one shared String
 * adapter.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class HwObsConfigJsonAdapter(moshi: Moshi) : JsonAdapter<HwObsConfig>() {
  private val options: JsonReader.Options = JsonReader.Options.of("accessKey", "secretKey",
      "endPoint", "bucketName", "viewDNS")

  /**
   * A non-null String adapter shared by all five fields; the "accessKey" argument only labels
   * lookup errors.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "accessKey")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("HwObsConfig").append(')')
    }

  override fun fromJson(reader: JsonReader): HwObsConfig {
    var accessKey: String? = null
    var secretKey: String? = null
    var endPoint: String? = null
    var bucketName: String? = null
    var viewDNS: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // The elvis throw turns a JSON null into an error naming the field. For example,
        // {"accessKey":null} fails here before any later keys are read.
        0 -> accessKey = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("accessKey", "accessKey", reader)
        1 -> secretKey = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("secretKey", "secretKey", reader)
        2 -> endPoint = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("endPoint", "endPoint", reader)
        3 -> bucketName = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("bucketName", "bucketName", reader)
        4 -> viewDNS = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("viewDNS", "viewDNS", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Missing-key checks run only after endObject, so the whole object has been consumed before a
    // missing key is reported.
    reader.endObject()
    // Arguments are evaluated in order, so if both accessKey and viewDNS are absent, the error
    // names accessKey.
    return HwObsConfig(
        accessKey = accessKey ?: throw Util.missingProperty("accessKey", "accessKey", reader),
        secretKey = secretKey ?: throw Util.missingProperty("secretKey", "secretKey", reader),
        endPoint = endPoint ?: throw Util.missingProperty("endPoint", "endPoint", reader),
        bucketName = bucketName ?: throw Util.missingProperty("bucketName", "bucketName", reader),
        viewDNS = viewDNS ?: throw Util.missingProperty("viewDNS", "viewDNS", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: HwObsConfig?) {
    // Null input throws; use nullSafe() if a null config must be written.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("accessKey")
    stringAdapter.toJson(writer, value_.accessKey)
    writer.name("secretKey")
    stringAdapter.toJson(writer, value_.secretKey)
    writer.name("endPoint")
    stringAdapter.toJson(writer, value_.endPoint)
    writer.name("bucketName")
    stringAdapter.toJson(writer, value_.bucketName)
    writer.name("viewDNS")
    stringAdapter.toJson(writer, value_.viewDNS)
    writer.endObject()
  }
}
