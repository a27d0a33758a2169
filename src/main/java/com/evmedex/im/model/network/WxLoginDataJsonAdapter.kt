/*
 * Reads and writes WxLoginData as a JSON object using Moshi. Strings use one shared adapter, while
 * the nested userVO and tenant objects use their own adapters from the same Moshi instance.
 * Because those two properties have constructor defaults, fromJson records in a bitmask whether
 * each was present. It then calls the normal constructor when both were seen, or else a reflective
 * constructor that fills in the defaults.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class WxLoginDataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WxLoginData>() {
    /**
     * Positions here drive the branch numbers in fromJson; userVO and tenant sit at 4 and 5,
     * matching the bits cleared for them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "accessToken",
        "refreshToken", "userMark", "userVO", "tenant", "phone")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "id")

    private val nullableUserVODataAdapter: JsonAdapter<UserVOData?> = moshi.adapter(UserVOData::class.java,
        emptySet(), "userVO")

    private val nullableTenantDataAdapter: JsonAdapter<TenantData?> = moshi.adapter(TenantData::class.java,
        emptySet(), "tenant")

    /**
     * Cached lazily by fromJson; two threads may both look the constructor up, and either result
     * works, so a lost write only costs a repeated lookup.
     */
    @Volatile
    private var constructorRef: Constructor<WxLoginData>? = null

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("WxLoginData").append(')')
    }

    override fun fromJson(reader: JsonReader): WxLoginData {
        // All bits start set; a set bit asks the defaults constructor to use the declared default
        // for that parameter position.
        var mask0 = -1
        var id: String? = null
        var accessToken: String? = null
        var refreshToken: String? = null
        var userMark: String? = null
        var userVO: UserVOData? = null
        var tenant: TenantData? = null
        var phone: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> id = this.nullableStringAdapter.fromJson(reader)
                1 -> accessToken = this.nullableStringAdapter.fromJson(reader)
                2 -> refreshToken = this.nullableStringAdapter.fromJson(reader)
                3 -> userMark = this.nullableStringAdapter.fromJson(reader)
                4 -> {
                    userVO = this.nullableUserVODataAdapter.fromJson(reader)
                    // Clears bit 4 (0x10), the userVO parameter, because a value was supplied even
                    // if that value is JSON null.
                    mask0 = mask0 and (0x10.inv())
                }
                5 -> {
                    tenant = this.nullableTenantDataAdapter.fromJson(reader)
                    // Clears bit 5 (0x20), the tenant parameter.
                    mask0 = mask0 and (0x20.inv())
                }
                6 -> phone = this.nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // -49 is -1 with 0x10 and 0x20 both cleared, meaning both defaulted properties were
        // present. If only userVO was seen, mask0 is -17, so this test fails and the reflective
        // path supplies tenant's default of null.
        if (mask0 == -49) {
            return WxLoginData(id, accessToken, refreshToken, userMark, userVO, tenant, phone)
        } else {
            val localConstructorRef = this.constructorRef
            // Parameter types are the seven properties, then the int mask, then Moshi's
            // default-constructor marker type.
            val constructor =
                localConstructorRef
                    ?: (WxLoginData::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java, UserVOData::class.java,
                    TenantData::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it })
            // The final null fills the marker slot; mask0 tells the constructor which arguments to
            // replace with defaults.
            return constructor.newInstance(id, accessToken, refreshToken, userMark, userVO, tenant,
                    phone, mask0, null)
        }
    }

    /**
     * Nested objects are written through their own adapters, so a null userVO or tenant is passed
     * to the writer like a null string.
     */
    override fun toJson(writer: JsonWriter, value_: WxLoginData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        this.nullableStringAdapter.toJson(writer, value_.id)
        writer.name("accessToken")
        this.nullableStringAdapter.toJson(writer, value_.accessToken)
        writer.name("refreshToken")
        this.nullableStringAdapter.toJson(writer, value_.refreshToken)
        writer.name("userMark")
        this.nullableStringAdapter.toJson(writer, value_.userMark)
        writer.name("userVO")
        this.nullableUserVODataAdapter.toJson(writer, value_.userVO)
        writer.name("tenant")
        this.nullableTenantDataAdapter.toJson(writer, value_.tenant)
        writer.name("phone")
        this.nullableStringAdapter.toJson(writer, value_.phone)
        writer.endObject()
    }
}
