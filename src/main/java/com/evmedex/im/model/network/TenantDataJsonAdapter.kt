/*
 * Reads and writes TenantData as a flat JSON object of nine string keys, using one nullable String
 * adapter from Moshi for every value. fromJson matches each key against a prebuilt options table.
 * It keeps the last value seen when a key repeats, leaves absent keys null and skips unknown keys.
 * toJson writes all nine keys in a fixed order.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import kotlin.collections.emptySet

internal class TenantDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TenantData>() {
  /**
   * The index order here must match the when branches in fromJson: selectName returns 0 for deptId
   * through 8 for tenantType, and -1 for any other key. Reordering one list without the other
   * would put values into the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("deptId", "deptName",
      "companyId", "companyName", "platformCode", "tenantId", "loanHwSourceId", "tenantName",
      "tenantType")

  /**
   * One adapter serves all nine fields because each of them is String?.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "deptId")

  override fun toString(): String = "GeneratedJsonAdapter(TenantData)"

  override fun fromJson(reader: JsonReader): TenantData {
    var deptId: String? = null
    var deptName: String? = null
    var companyId: String? = null
    var companyName: String? = null
    var platformCode: String? = null
    var tenantId: String? = null
    var loanHwSourceId: String? = null
    var tenantName: String? = null
    var tenantType: String? = null
    reader.beginObject()
    // No constructor mask is needed here, since every parameter is nullable with no default. A key
    // that never appears just stays null.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> deptId = nullableStringAdapter.fromJson(reader)
        1 -> deptName = nullableStringAdapter.fromJson(reader)
        2 -> companyId = nullableStringAdapter.fromJson(reader)
        3 -> companyName = nullableStringAdapter.fromJson(reader)
        4 -> platformCode = nullableStringAdapter.fromJson(reader)
        5 -> tenantId = nullableStringAdapter.fromJson(reader)
        6 -> loanHwSourceId = nullableStringAdapter.fromJson(reader)
        7 -> tenantName = nullableStringAdapter.fromJson(reader)
        8 -> tenantType = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An empty object {} yields an instance with all nine fields null.
    return TenantData(
        deptId = deptId,
        deptName = deptName,
        companyId = companyId,
        companyName = companyName,
        platformCode = platformCode,
        tenantId = tenantId,
        loanHwSourceId = loanHwSourceId,
        tenantName = tenantName,
        tenantType = tenantType
    )
  }

  override fun toJson(writer: JsonWriter, value_: TenantData?) {
    // A null TenantData is rejected here instead of being written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Output key order follows this sequence, not the order in which keys were read.
    writer.beginObject()
    writer.name("deptId")
    nullableStringAdapter.toJson(writer, value_.deptId)
    writer.name("deptName")
    nullableStringAdapter.toJson(writer, value_.deptName)
    writer.name("companyId")
    nullableStringAdapter.toJson(writer, value_.companyId)
    writer.name("companyName")
    nullableStringAdapter.toJson(writer, value_.companyName)
    writer.name("platformCode")
    nullableStringAdapter.toJson(writer, value_.platformCode)
    writer.name("tenantId")
    nullableStringAdapter.toJson(writer, value_.tenantId)
    writer.name("loanHwSourceId")
    nullableStringAdapter.toJson(writer, value_.loanHwSourceId)
    writer.name("tenantName")
    nullableStringAdapter.toJson(writer, value_.tenantName)
    writer.name("tenantType")
    nullableStringAdapter.toJson(writer, value_.tenantType)
    writer.endObject()
  }
}
