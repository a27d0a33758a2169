/*
 * Converts Result to and from a JSON object with one key, face_search_by_person, handing the list
 * itself to an adapter obtained from Moshi. fromJson records in a bit mask whether the key
 * appeared and picks how to build Result from that; toJson always writes the key, even for a null
 * list.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

internal class ResultJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Result>() {
  private val options: JsonReader.Options = JsonReader.Options.of("face_search_by_person")

  private val nullableListOfFaceSearchByPersonAdapter:
      JsonAdapter<List<FaceSearchByPerson>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      FaceSearchByPerson::class.java), emptySet(), "face_search_by_person")

  @Volatile
  private var constructorRef: Constructor<Result>? = null

  override fun toString(): String = "GeneratedJsonAdapter(Result)"

  override fun fromJson(reader: JsonReader): Result {
    var face_search_by_person: List<FaceSearchByPerson>? = null
    // Bit 0 stays set while face_search_by_person is unseen; -1 means every bit is set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          face_search_by_person = nullableListOfFaceSearchByPersonAdapter.fromJson(reader)
          // This is cleared even when the value is JSON null, so an explicit null is passed
          // instead of the default.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If the key was read, 0xffffffff and 0xfffffffe gives 0xfffffffe, and the plain constructor
    // is enough.
    if (mask0 == 0xfffffffe.toInt()) {
      return Result(
        face_search_by_person = face_search_by_person
      )
    } else {
      // If the key was absent, the default-argument constructor gets the mask with bit 0 still
      // set, so Result's own default fills the field; the lookup is cached in constructorRef.
      val localConstructor: Constructor<Result> = this.constructorRef ?:
          Result::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          face_search_by_person,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Result?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("face_search_by_person")
    nullableListOfFaceSearchByPersonAdapter.toJson(writer, value_.face_search_by_person)
    writer.endObject()
  }
}
