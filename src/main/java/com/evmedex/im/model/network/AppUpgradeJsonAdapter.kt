/*
 * Converts an AppUpgrade to and from a JSON object with seven named fields, using Moshi's delegate
 * adapters for strings and nullable ints. fromJson reads the names in any order into locals and
 * keeps a bit mask of which defaulted parameter was supplied. It then calls either the plain
 * constructor or a synthetic one, found by reflection, that fills in Kotlin defaults. toJson
 * writes all seven fields in a fixed order, and the cached constructor is the only state kept
 * between calls.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.jvm.Volatile

class AppUpgradeJsonAdapter(moshi: Moshi) : JsonAdapter<AppUpgrade>() {
    /**
     * selectName returns the index of the matched name in this list, so the order here must match
     * the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "versionCode",
            "versionName",
            "apkUrl",
            "updateContent",
            "isForceUpdate",
            "category",
            "type")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "versionCode")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "versionName")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "isForceUpdate")

    @Volatile
    private var constructorRef: Constructor<AppUpgrade>? = null

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("AppUpgrade").append(')')
    }

    override fun fromJson(reader: JsonReader): AppUpgrade {
        reader.beginObject()
        var versionCode: String? = null
        var versionName: String? = null
        var apkUrl: String? = null
        var updateContent: String? = null
        var isForceUpdate: Int? = null
        var category: Int? = null
        var type: Int? = null
        // Each set bit marks a parameter whose Kotlin default should apply; all bits start set,
        // and a bit is cleared once its field is read.
        var mask: Int = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null here throws unexpectedNull, while an absent key is caught later as
                // missingProperty.
                0 -> versionCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("versionCode", "versionCode", reader)
                1 -> versionName = nullableStringAdapter.fromJson(reader)
                2 -> apkUrl = nullableStringAdapter.fromJson(reader)
                3 -> updateContent = nullableStringAdapter.fromJson(reader)
                4 -> {
                    isForceUpdate = nullableIntAdapter.fromJson(reader)
                    // Clears bit 4 (value 16), the position of isForceUpdate, even when the JSON
                    // value is null, so an explicit null overrides the default.
                    mask = mask and -17
                }
                5 -> category = nullableIntAdapter.fromJson(reader)
                6 -> type = nullableIntAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only isForceUpdate is tracked, so -17 means it was present and every argument can go to
        // the ordinary constructor; for example {"versionCode":"5"} leaves mask at -1 and takes
        // the reflective path.
        if (mask == -17) {
            @Suppress("UNCHECKED_CAST")
            return AppUpgrade(
                    versionCode = versionCode ?: throw Util.missingProperty("versionCode", "versionCode", reader),
                    versionName = versionName,
                    apkUrl = apkUrl,
                    updateContent = updateContent,
                    isForceUpdate = isForceUpdate,
                    category = category,
                    type = type
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructor = constructorRef
            if (localConstructor == null) {
                // The parameter list is the seven fields, then the Int mask and the marker type
                // that Kotlin adds for default arguments.
                localConstructor = AppUpgrade::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            return localConstructor.newInstance(
                    versionCode ?: throw Util.missingProperty("versionCode", "versionCode", reader),
                    versionName,
                    apkUrl,
                    updateContent,
                    isForceUpdate,
                    category,
                    type,
                    mask,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: AppUpgrade?) {
        // Null values are rejected rather than written; callers that need to write null must use
        // nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("versionCode")
        stringAdapter.toJson(writer, value_.versionCode)
        writer.name("versionName")
        nullableStringAdapter.toJson(writer, value_.versionName)
        writer.name("apkUrl")
        nullableStringAdapter.toJson(writer, value_.apkUrl)
        writer.name("updateContent")
        nullableStringAdapter.toJson(writer, value_.updateContent)
        writer.name("isForceUpdate")
        nullableIntAdapter.toJson(writer, value_.isForceUpdate)
        writer.name("category")
        nullableIntAdapter.toJson(writer, value_.category)
        writer.name("type")
        nullableIntAdapter.toJson(writer, value_.type)
        writer.endObject()
    }
}
