/*
 * Reads and writes TenantListData as a JSON object with the keys id, name, platformCode and
 * sourceId, all handled by one nullable String adapter. Absent keys stay null, unknown keys are
 * skipped along with their values, and toJson writes all four keys in that order.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import kotlin.collections.emptySet

internal class TenantListDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TenantListData>() {
  /**
   * selectName returns these indices, 0 for id through 3 for sourceId, and the when in fromJson
   * depends on them.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "platformCode",
      "sourceId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "id")

  override fun toString(): String = "GeneratedJsonAdapter(TenantListData)"

  override fun fromJson(reader: JsonReader): TenantListData {
    var id: String? = null
    var name: String? = null
    var platformCode: String? = null
    var sourceId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = nullableStringAdapter.fromJson(reader)
        1 -> name = nullableStringAdapter.fromJson(reader)
        2 -> platformCode = nullableStringAdapter.fromJson(reader)
        3 -> sourceId = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every parameter accepts null, so an empty object {} yields an instance with all four fields
    // null.
    return TenantListData(
        id = id,
        name = name,
        platformCode = platformCode,
        sourceId = sourceId
    )
  }

  override fun toJson(writer: JsonWriter, value_: TenantListData?) {
    // A null input throws instead of producing JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("platformCode")
    nullableStringAdapter.toJson(writer, value_.platformCode)
    writer.name("sourceId")
    nullableStringAdapter.toJson(writer, value_.sourceId)
    writer.endObject()
  }
}
