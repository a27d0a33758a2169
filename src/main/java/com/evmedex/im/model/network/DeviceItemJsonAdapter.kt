/*
 * Converts DeviceItem to and from JSON objects whose keys match its property names, passing each
 * value to an adapter for its type. fromJson reads keys in any order, skips unknown ones, and
 * records in a bit mask which defaulted fields were actually present. That mask decides whether
 * the plain constructor or Kotlin's defaults constructor builds the result. toJson writes all nine
 * keys in a fixed order.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceItem>() {
    /**
     * Key order sets the indices that selectName returns and the when branches in fromJson rely
     * on, so entries here and those branches must be kept in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "deviceName", "deviceCode",
        "loginTime", "isBind", "phone", "source", "liftType", "dataType")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "isBind")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "liftType")

    /**
     * Caches the defaults constructor after its first reflective lookup. If two threads race on
     * it, each finds an equivalent constructor, so either stored value works.
     */
    @Volatile
    private var constructorRef: Constructor<DeviceItem>? = null

    override fun toString(): String = "GeneratedJsonAdapter(DeviceItem)"

    override fun fromJson(reader: JsonReader): DeviceItem {
        var id: String? = null
        var deviceName: String? = null
        var deviceCode: String? = null
        var loginTime: String? = null
        var isBind: Int? = null
        var phone: String? = null
        var source: Int? = null
        var liftType: Int = 0
        var dataType: Int = 0
        // Starts with all bits set. A set bit means that parameter should take its Kotlin default.
        // Bits 7 and 8 match the parameter positions of liftType and dataType.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed along with their value, so extra server fields are
                    // ignored rather than failing the read.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> id = nullableStringAdapter.fromJson(reader)
                1 -> deviceName = nullableStringAdapter.fromJson(reader)
                2 -> deviceCode = nullableStringAdapter.fromJson(reader)
                3 -> loginTime = nullableStringAdapter.fromJson(reader)
                4 -> isBind = nullableIntAdapter.fromJson(reader)
                5 -> phone = nullableStringAdapter.fromJson(reader)
                6 -> source = nullableIntAdapter.fromJson(reader)
                7 -> {
                    // Unlike the nullable fields, an explicit JSON null here fails the read
                    // instead of falling back to the default.
                    liftType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "liftType",
                        "liftType",
                        reader
                    )
                    // Clears bit 7 (0x80), marking liftType as supplied.
                    mask0 = mask0 and 0xFFFFFF7F.toInt()
                }
                8 -> {
                    dataType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "dataType",
                        "dataType",
                        reader
                    )
                    // Clears bit 8 (0x100), marking dataType as supplied.
                    mask0 = mask0 and 0xFFFFFEFF.toInt()
                }
            }
        }
        reader.endObject()
        // Both bits cleared gives 0xFFFFFE7F, so every value is known and the direct constructor
        // is enough. For example, if only liftType arrived, mask0 stays 0xFFFFFF7F and the branch
        // below runs with dataType still flagged for its default.
        return if (mask0 == 0xFFFFFE7F.toInt()) {
            DeviceItem(id, deviceName, deviceCode, loginTime, isBind, phone, source, liftType, dataType)
        } else {
            // Kotlin's synthetic constructor takes the nine properties, then an int mask, then a
            // marker argument, and that is the parameter list looked up here.
            val constructor = constructorRef ?: DeviceItem::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java,
                Int::class.javaObjectType, String::class.java, Int::class.javaObjectType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            // The dataType value passed (0) is ignored when bit 8 is set, because the constructor
            // substitutes the declared default instead.
            constructor.newInstance(
                id,
                deviceName,
                deviceCode,
                loginTime,
                isBind,
                phone,
                source,
                liftType,
                dataType,
                mask0,
                null
            )
        }
    }

    /**
     * The adapter does not accept a null DeviceItem, so callers needing one must wrap it with
     * nullSafe.
     */
    override fun toJson(writer: JsonWriter, value: DeviceItem?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("deviceName")
        nullableStringAdapter.toJson(writer, value.deviceName)
        writer.name("deviceCode")
        nullableStringAdapter.toJson(writer, value.deviceCode)
        writer.name("loginTime")
        nullableStringAdapter.toJson(writer, value.loginTime)
        writer.name("isBind")
        nullableIntAdapter.toJson(writer, value.isBind)
        writer.name("phone")
        nullableStringAdapter.toJson(writer, value.phone)
        writer.name("source")
        nullableIntAdapter.toJson(writer, value.source)
        writer.name("liftType")
        intAdapter.toJson(writer, value.liftType)
        writer.name("dataType")
        intAdapter.toJson(writer, value.dataType)
        writer.endObject()
    }
}
