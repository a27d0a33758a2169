/*
 * Reads and writes BusinessField JSON objects through Moshi delegate adapters for ints, strings
 * and arbitrary values. fromJson collects the six fields in any order, requires type, code and
 * codeName, and records in a mask whether value was present. When value is present it calls the
 * constructor directly. Otherwise it uses a cached synthetic constructor so that value takes its
 * declared default of null. toJson writes the six fields in declaration order.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.jvm.Volatile

class BusinessFieldJsonAdapter(moshi: Moshi) : JsonAdapter<BusinessField>() {
    /**
     * The index order here must match the selectName branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("show",
            "type",
            "code",
            "codeName",
            "required",
            "value")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "show")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "type")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "code")

    /**
     * value is untyped, so Moshi's adapter for Any yields plain JSON types such as maps, lists,
     * strings, doubles or booleans.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java,
            emptySet(), "value")

    @Volatile
    private var constructorRef: Constructor<BusinessField>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("BusinessField").append(')')
    }

    override fun fromJson(reader: JsonReader): BusinessField {
        reader.beginObject()
        var show: Int? = null
        var type: Int? = null
        var code: String? = null
        var codeName: String? = null
        var required: Int? = null
        var value: Any? = null
        // Bit 5 (value 32) stands for the value parameter; a set bit means its default is used.
        var mask: Int = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> show = nullableIntAdapter.fromJson(reader)
                // type is a non-null Int, so a JSON null throws unexpectedNull instead of being
                // stored as null.
                1 -> type = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                        "type", reader)
                2 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code",
                        "code", reader)
                3 -> codeName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("codeName",
                        "codeName", reader)
                4 -> required = nullableIntAdapter.fromJson(reader)
                5 -> {
                    value = nullableAnyAdapter.fromJson(reader)
                    // -33 clears bit 5, so even an explicit JSON null counts as supplied.
                    mask = mask and -33
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: an object with all four required names but no value leaves mask at -1, so the
        // reflective path runs and value gets its default.
        if (mask == -33) {
            @Suppress("UNCHECKED_CAST")
            return BusinessField(
                    show = show,
                    type = type ?: throw Util.missingProperty("type", "type", reader),
                    code = code ?: throw Util.missingProperty("code", "code", reader),
                    codeName = codeName ?: throw Util.missingProperty("codeName", "codeName",
                            reader),
                    required = required,
                    value = value
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructor = constructorRef
            if (localConstructor == null) {
                // The signature mirrors the declared parameters, with primitive int for type,
                // followed by the mask int and the default-constructor marker.
                localConstructor = BusinessField::class.java.getDeclaredConstructor(java.lang.Integer::class.java,
                        Int::class.javaPrimitiveType, String::class.java, String::class.java,
                        java.lang.Integer::class.java, Any::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // A missing required field throws missingProperty while the arguments are evaluated,
            // before the constructor is invoked.
            return localConstructor.newInstance(
                    show,
                    type ?: throw Util.missingProperty("type", "type", reader),
                    code ?: throw Util.missingProperty("code", "code", reader),
                    codeName ?: throw Util.missingProperty("codeName", "codeName", reader),
                    required,
                    value,
                    mask,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: BusinessField?) {
        // Null input throws; wrap the adapter with nullSafe() to write null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("show")
        nullableIntAdapter.toJson(writer, value_.show)
        writer.name("type")
        intAdapter.toJson(writer, value_.type)
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.name("codeName")
        stringAdapter.toJson(writer, value_.codeName)
        writer.name("required")
        nullableIntAdapter.toJson(writer, value_.required)
        writer.name("value")
        // value is written through the Any adapter, which chooses an adapter by the runtime type
        // of the value.
        nullableAnyAdapter.toJson(writer, value_.value)
        writer.endObject()
    }
}
