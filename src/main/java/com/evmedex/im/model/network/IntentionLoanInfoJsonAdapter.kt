/*
 * Converts IntentionLoanInfo to and from a JSON object with Moshi, treating all four properties as
 * mandatory. fromJson fills one nullable local per property by matching names against options. It
 * builds the object only after endObject, throwing if any property is null or absent. toJson
 * writes the same four names in declaration order, passing values to the shared string and double
 * adapters.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import kotlin.collections.emptySet

class IntentionLoanInfoJsonAdapter(moshi: Moshi) : JsonAdapter<IntentionLoanInfo>() {
  /**
   * Each name's position here is its branch number in fromJson's when, so reordering these names
   * without renumbering the branches would put values into the wrong properties.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("loanAgency", "intoAgency",
      "loanMoney", "sendFinanceCharge")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "loanAgency")

  /**
   * Looked up for the primitive double type and shared by loanMoney and sendFinanceCharge.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "loanMoney")

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("IntentionLoanInfo").append(')') }

  override fun fromJson(reader: JsonReader): IntentionLoanInfo {
    var loanAgency: String? = null
    var intoAgency: String? = null
    var loanMoney: Double? = null
    var sendFinanceCharge: Double? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A value that is present but null fails here at once and names the property, instead of
        // leaving the local null.
        0 -> loanAgency = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("loanAgency", "loanAgency", reader)
        1 -> intoAgency = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("intoAgency", "intoAgency", reader)
        2 -> loanMoney = doubleAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("loanMoney", "loanMoney", reader)
        3 -> sendFinanceCharge = doubleAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("sendFinanceCharge", "sendFinanceCharge", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue must follow skipName so the reader lands on the next name; for example, an
          // extra "remark" field is dropped without error.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If any of the four names was never seen, its local is still null, so construction throws a
    // missing-property error.
    return IntentionLoanInfo(
        loanAgency = loanAgency ?: throw Util.missingProperty("loanAgency", "loanAgency", reader),
        intoAgency = intoAgency ?: throw Util.missingProperty("intoAgency", "intoAgency", reader),
        loanMoney = loanMoney ?: throw Util.missingProperty("loanMoney", "loanMoney", reader),
        sendFinanceCharge = sendFinanceCharge ?: throw Util.missingProperty("sendFinanceCharge",
            "sendFinanceCharge", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: IntentionLoanInfo?): Unit {
    // Only non-null objects are accepted; callers that need null output must wrap this adapter
    // with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("loanAgency")
    stringAdapter.toJson(writer, value_.loanAgency)
    writer.name("intoAgency")
    stringAdapter.toJson(writer, value_.intoAgency)
    writer.name("loanMoney")
    doubleAdapter.toJson(writer, value_.loanMoney)
    writer.name("sendFinanceCharge")
    doubleAdapter.toJson(writer, value_.sendFinanceCharge)
    writer.endObject()
  }
}
