/*
 * Converts between JSON text and Kotlin values using Android's streaming JsonReader and
 * JsonWriter. Writing walks a value recursively. A converter from JSONConvertFactory, found by
 * runtime class, is tried first; then primitives, strings, enums, string-keyed maps, object arrays
 * and iterables are written directly, and any other type fails. Reading is driven by a target
 * Class plus an element class for arrays, collections and maps, again asking the factory for a
 * converter first. The opt family scans one JSON object for a single member name and returns its
 * value or a default; overloads taking a Reader, InputStream or String build and close their own
 * JsonReader, while JsonReader overloads leave the reader open for further calls.
 */
package com.fenlenor.json

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringReader
import java.io.StringWriter

/**
 * 功能：实现 JSON 与 Kotlin 对象及基础类型的相互转换
 */
object JSON {

    /**
     * Serializes obj into a String by running the streaming overload against a StringWriter; for
     * example, listOf(1, 2) takes the Iterable branch and yields [1,2], and a null obj yields
     * null.
     */
    fun <T> toJSON(obj: T): String {
        return StringWriter().use { writer ->
            JsonWriter(writer).use { jsonWriter ->
                toJSON(obj, jsonWriter)
            }
            // Closing the JsonWriter above also closed the StringWriter, but a StringWriter keeps
            // its buffer readable after close, so flush and toString still return the full text.
            writer.flush()
            writer.toString()
        }
    }

    /**
     * Writes obj as exactly one JSON value into jsonWriter. A null obj is written as JSON null.
     */
    fun toJSON(obj: Any?, jsonWriter: JsonWriter) {
        // Null is handled before the converter lookup because that lookup needs a runtime class,
        // which a null value does not have.
        if (obj == null) {
            jsonWriter.nullValue()
            return
        }

        // 先查找自定义的 JSONConvert
        val clz = obj::class.java
        // Looked up by the runtime class of obj, not a declared type, and before every built-in
        // case. If the factory returns a converter for a type such as String or ArrayList, that
        // converter takes over from the handling below.
        val convert = JSONConvertFactory.getConvert(clz)
        if (convert != null) {
            // The converter's type parameter is unknown here, so it is cast to JSONConvert<Any> to
            // accept obj.
            @Suppress("UNCHECKED_CAST")
            (convert as JSONConvert<Any>).writeJson(obj, jsonWriter)
            return
        }

        // Long and Double use their own JsonWriter overloads; Int, Short, Byte, Float and other
        // Number types go through value(Number). Enums are written with toString, which is the
        // constant name unless the enum overrides it. A Char becomes a one-character string.
        // fromJSON has no enum branch, so reading an enum back needs a converter.
        when (obj) {
            is Boolean -> jsonWriter.value(obj)
            is Long -> jsonWriter.value(obj)
            is Double -> jsonWriter.value(obj)
            is Number -> jsonWriter.value(obj)
            is Enum<*> -> jsonWriter.value(obj.toString())
            is Char -> jsonWriter.value(obj.toString())
            is String -> jsonWriter.value(obj)

            // 处理 Map<String, *>
            is Map<*, *> -> {
                // Entries are written in the map's own iteration order, so a LinkedHashMap keeps
                // its insertion order in the output.
                jsonWriter.beginObject()
                for ((k, v) in obj) {
                    // Keys are checked one entry at a time, so when a null or non-String key
                    // throws, the names and values of earlier entries are already in the writer.
                    if (k == null) {
                        throw IllegalArgumentException("Map 的 key 不能为 null")
                    }
                    // Example: mapOf(1 to "a") fails here, and the message names java.lang.Integer
                    // as the key class.
                    if (k !is String) {
                        throw IllegalArgumentException("Map 的 key 必须为 String 类型，当前为 ${k::class.java}")
                    }
                    // JsonWriter expects a name before each value inside an object, so the name is
                    // written first.
                    jsonWriter.name(k)
                    // Each value recurses, so nested maps, lists and converted objects can nest to
                    // any depth. A null value is written as JSON null and is not skipped.
                    toJSON(v, jsonWriter)
                }
                jsonWriter.endObject()
            }

            // 处理数组
            is Array<*> -> {
                // Only object arrays match Array<*>. Primitive arrays such as IntArray are neither
                // Array nor Iterable, so they reach the final branch unless a converter exists for
                // them.
                jsonWriter.beginArray()
                for (item in obj) {
                    toJSON(item, jsonWriter)
                }
                jsonWriter.endArray()
            }

            // 处理可迭代集合（List/Set 等）
            is Iterable<*> -> {
                // Lists, sets and other Iterables are written in iteration order; an empty one
                // produces [].
                jsonWriter.beginArray()
                for (item in obj) {
                    toJSON(item, jsonWriter)
                }
                jsonWriter.endArray()
            }

            else -> {
                // Any other type without a converter ends here. Callers that want to handle this
                // case must catch NullPointerException, which is the type thrown.
                throw NullPointerException(
                    "未定义 ${clz.name} 对应的 JSONConvert，请检查是否调用了 APT 自动生成的 JSONConvertRegister 类，或请手动注册"
                )
            }
        }
    }

    /**
     * Reads one JSON value from reader and converts it to clazz, leaving the reader open.
     * childClass gives the element type when clazz is an array, Iterable or Map, and otherwise the
     * type of the single value. It defaults to clazz, so for a collection target the elements are
     * read as the collection class itself, which works only through a converter for that class.
     */
    fun <T> fromJSON(reader: JsonReader, clazz: Class<T>, childClass: Class<*> = clazz): T {
        // 通用的读取下一个 JSON 值并转换为指定 Java 类型的函数
        val readJSONObject: (JsonReader, Class<*>) -> Any = { reader, itemClass ->
            val convert = JSONConvertFactory.getConvert(itemClass)
            when {
                // The primitive branches compare against javaPrimitiveType, such as int.class.
                // Kotlin's Int::class.java is that primitive class and matches, while a boxed
                // class such as java.lang.Integer does not match and falls through to the
                // converter lookup.
                itemClass == Boolean::class.javaPrimitiveType -> reader.nextBoolean()

                // Byte narrows by truncation: 300 is read as an int and becomes 300 - 256 = 44.
                itemClass == Byte::class.javaPrimitiveType -> reader.nextInt().toByte()

                // Short truncates the same way: 70000 becomes 70000 - 65536 = 4464.
                itemClass == Short::class.javaPrimitiveType -> reader.nextInt().toShort()

                // nextInt throws NumberFormatException when the number is not an exact int, for
                // example 1.5 or 3000000000; a quoted number such as "7" is parsed.
                itemClass == Int::class.javaPrimitiveType -> reader.nextInt()

                // nextLong keeps the full 64-bit range, so a value such as 3000000000 is accepted
                // here.
                itemClass == Long::class.javaPrimitiveType -> reader.nextLong()

                // The value is read as a double and then narrowed, so 0.1 becomes the nearest
                // float, about 0.100000001.
                itemClass == Float::class.javaPrimitiveType -> reader.nextDouble()
                    .toFloat()

                itemClass == Double::class.javaPrimitiveType -> reader.nextDouble()

                // Only the first character is kept: "xyz" gives 'x'. A zero-length string has no
                // index 0, so it throws ArrayIndexOutOfBoundsException.
                itemClass == Char::class.javaPrimitiveType -> reader.nextString().toCharArray()[0]

                // JsonReader.nextString also accepts a number token and returns its text, so 12 is
                // read as "12".
                itemClass == String::class.java -> reader.nextString()

                // The converter was looked up before the when, but it is used only when no
                // primitive or String branch matched. A converter registered for String is
                // therefore never used for elements read here.
                convert != null -> {
                    // A null result is rejected because the lambda must return a non-null Any for
                    // the list and map built below.
                    val value = convert.readJson(reader)
                    if (value != null) {
                        value
                    } else {
                        // The same message is used when a converter exists but returned null, so
                        // the text alone does not tell this case apart from a missing converter.
                        throw NullPointerException("集合的子类型既非基础数据类型，也未找到自定义的 JSONConvert: ${itemClass.name}")
                    }
                }

                else -> throw NullPointerException("集合的子类型既非基础数据类型，也未找到自定义的 JSONConvert: ${itemClass.name}")
            }

        }

        // 先查找自定义的 JSONConvert
        val convert = JSONConvertFactory.getConvert(clazz)
        // A converter for clazz itself handles the whole value, including arrays, collections and
        // maps, and childClass is then ignored. A null result from it passes through the unchecked
        // cast as T.
        if (convert != null) {
            @Suppress("UNCHECKED_CAST")
            return convert.readJson(reader) as T
        } else if (clazz.isArray || Iterable::class.java.isAssignableFrom(clazz)) {
            // beginArray throws if the next token is not an array, so an object or scalar cannot
            // be read into a collection type.
            reader.beginArray()
            // Elements are gathered into a list first because the array length is only known once
            // endArray is reached.
            val list = ArrayList<Any>()
            while (reader.hasNext()) {
                // Each element is converted as childClass. Nested arrays are not recursed into, so
                // a list of lists needs a converter for the inner type.
                val value = readJSONObject(reader, childClass)
                list.add(value)
            }
            // Consuming the closing bracket leaves the reader after the array for a caller that
            // keeps reading.
            reader.endArray()

            // 如果 目标类型 是数组，就返回 Java 数组
            return if (clazz.isArray) {
                // An array of the requested component type, so String[] or int[] casts as asked.
                java.lang.reflect.Array.newInstance(clazz.componentType, list.size)
                    .also { array -> list.forEachIndexed { i, item -> java.lang.reflect.Array.set(array, i, item) } } as T
            } else if (clazz.isInstance(list)) {
                // 否则返回 List
                list as T
            } else if (clazz.isAssignableFrom(LinkedHashSet::class.java)) {
                // A Set keeps the JSON order and drops repeated elements.
                LinkedHashSet(list) as T
            } else {
                // Any other collection class, such as LinkedList or TreeSet, is created and filled.
                @Suppress("UNCHECKED_CAST")
                (clazz.getDeclaredConstructor().newInstance() as MutableCollection<Any>).apply { addAll(list) } as T
            }
        } else if (Map::class.java.isAssignableFrom(clazz)) {
            // The target must be a JSON object; keys come from nextName and each value is
            // converted as childClass.
            reader.beginObject()
            // The result is always a HashMap, whatever Map class clazz names, so the member order
            // of the JSON is not kept.
            val map = HashMap<String, Any?>()
            while (reader.hasNext()) {
                val name = reader.nextName()
                val value = readJSONObject(reader, childClass)
                // A repeated member name overwrites the earlier value, so the last occurrence
                // wins.
                map[name] = value
            }
            reader.endObject()
            return map as T
        } else {
            // Plain values land here. With childClass at its default this reads clazz itself; for
            // example, fromJSON("42", Int::class.java) returns 42 through the int branch.
            return readJSONObject(reader, childClass) as T
        }
    }

    /**
     * Wraps the Reader in a JsonReader and closes it on return, which also closes the given
     * Reader.
     */
    fun <T> fromJSON(reader: Reader, clazz: Class<T>, childClass: Class<*> = clazz): T {
        return JsonReader(reader).use { reader ->
            fromJSON(reader, clazz, childClass)
        }
    }

    /**
     * Reads one JSON text held in a String; both the StringReader and the JsonReader are closed
     * once the value is returned.
     */
    fun <T> fromJSON(json: String, clazz: Class<T>, childClass: Class<*> = clazz): T {
        return StringReader(json).use { reader ->
            fromJSON(reader, clazz, childClass)
        }
    }

    /**
     * Decodes the stream with InputStreamReader's platform default charset. Closing the reader on
     * return also closes the caller's stream, which cannot be reused afterwards.
     */
    fun <T> fromJSON(inStream: InputStream, clazz: Class<T>, childClass: Class<*> = clazz): T {
        return InputStreamReader(inStream).use { reader ->
            fromJSON(reader, clazz, childClass)
        }
    }

    /**
     * Finds one member of the current JSON object and hands the reader to getter, positioned on
     * that member's value; getter must consume exactly that value. Members are scanned forward
     * only. For {"a":1,"b":2,"c":3}, asking for "b" reads 2 and stops with "c" unread. A following
     * call for "a" then finds nothing, skips "c", closes the object and returns its default. The
     * reader is left open.
     */
    fun <T> opt(reader: JsonReader, name: String, defaultValue: T?, getter: (JsonReader) -> T?): T? {
        // Stays defaultValue when the name is absent. getter may still return null for a member
        // that is present.
        var value: T? = defaultValue
        // If the caller has already opened the object, for example inside a converter, this step
        // is skipped and the scan continues from the current member.
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject()
        }
        // skipValue drops a whole nested object or array, so only names at this level can match.
        // If a name repeats, the first occurrence wins.
        while (reader.hasNext()) {
            // nextName throws if the next token is not a member name, for example when the reader
            // sits inside an array.
            if (name == reader.nextName()) {
                value = getter(reader)
                // Stopping right after the match leaves any later members unread.
                break
            } else {
                reader.skipValue()
            }
        }
        // 试探性处理一下
        if (reader.peek() == JsonToken.END_OBJECT) {
            // This runs only when no members remain, either after a miss or when the match was the
            // last member. Otherwise the object stays open, and the caller or a later opt call
            // must finish it.
            reader.endObject()
        }
        return value
    }

    /**
     * Same forward scan as the JsonReader overload, on a JsonReader built here. Closing it on
     * return also closes the given Reader, and members after the match are never read.
     */
    fun <T> opt(reader: Reader, name: String, defaultValue: T?, getter: (JsonReader) -> T?): T? {
        // Declared outside use so that the found value outlives the block that closes the reader.
        var value = defaultValue
        JsonReader(reader).use { reader ->
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
            }
            while (reader.hasNext()) {
                if (name == reader.nextName()) {
                    value = getter(reader)
                    break
                } else {
                    reader.skipValue()
                }
            }
            // 试探性处理一下
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject()
            }
        }
        return value
    }

    /**
     * Decodes with the platform default charset. Both readers are closed on return, and with them
     * the caller's stream.
     */
    fun <T> opt(inStream: InputStream, name: String, defaultValue: T?, getter: (JsonReader) -> T?): T? {
        var value = defaultValue
        InputStreamReader(inStream).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = getter(reader)
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Parses JSON held in memory. Input that is not a JSON object, such as "[1]" or "5", makes
     * nextName throw instead of returning the default, while "{}" returns defaultValue.
     */
    fun <T> opt(json: String, name: String, defaultValue: T?, getter: (JsonReader) -> T?): T? {
        var value = defaultValue
        StringReader(json).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = getter(reader)
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Same forward scan as opt, reading the value with nextInt. A quoted "12" is accepted, while
     * 1.5, a value outside Int range, or a JSON null throws instead of falling back to
     * defaultValue.
     */
    fun optInt(reader: JsonReader, name: String, defaultValue: Int): Int {
        var value: Int = defaultValue
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject()
        }
        while (reader.hasNext()) {
            if (name == reader.nextName()) {
                // The value must be an int token or a string that parses exactly as one; the
                // default is never used once the name matched.
                value = reader.nextInt()
                break
            } else {
                reader.skipValue()
            }
        }
        // 试探性处理一下
        if (reader.peek() == JsonToken.END_OBJECT) {
            reader.endObject()
        }
        return value
    }

    /**
     * Builds and closes its own JsonReader, which also closes the given Reader.
     */
    fun optInt(reader: Reader, name: String, defaultValue: Int): Int {
        var value: Int = defaultValue
        JsonReader(reader).use { reader ->
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
            }
            while (reader.hasNext()) {
                if (name == reader.nextName()) {
                    value = reader.nextInt()
                    break
                } else {
                    reader.skipValue()
                }
            }
            // 试探性处理一下
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject()
            }
        }
        return value
    }

    /**
     * Closes the caller's stream on return and decodes it with the default charset.
     */
    fun optInt(inStream: InputStream, name: String, defaultValue: Int): Int {
        var value: Int = defaultValue
        InputStreamReader(inStream).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextInt()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Example: for {"a":{"n":1},"n":2}, asking for "n" skips the nested object under "a" and
     * returns 2, and optInt("{}", "a", 7) returns 7.
     */
    fun optInt(json: String, name: String, defaultValue: Int): Int {
        var value: Int = defaultValue
        StringReader(json).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextInt()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Same scan as optInt, truncating to a byte: 200 becomes 200 - 256 = -56, and 256 becomes 0.
     */
    fun optByte(reader: JsonReader, name: String, defaultValue: Byte): Byte {
        var value: Byte = defaultValue
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject()
        }
        while (reader.hasNext()) {
            if (name == reader.nextName()) {
                // nextInt rejects values outside Int range before the truncation, so only the low
                // eight bits of a valid int survive.
                value = reader.nextInt().toByte()
                break
            } else {
                reader.skipValue()
            }
        }
        // 试探性处理一下
        if (reader.peek() == JsonToken.END_OBJECT) {
            reader.endObject()
        }
        return value
    }

    /**
     * Builds and closes its own JsonReader, closing the given Reader with it.
     */
    fun optByte(reader: Reader, name: String, defaultValue: Byte): Byte {
        var value: Byte = defaultValue
        JsonReader(reader).use { reader ->
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
            }
            while (reader.hasNext()) {
                if (name == reader.nextName()) {
                    value = reader.nextInt().toByte()
                    break
                } else {
                    reader.skipValue()
                }
            }
            // 试探性处理一下
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject()
            }
        }
        return value
    }

    /**
     * Closes the caller's stream on return; decoding uses the platform default charset.
     */
    fun optByte(inStream: InputStream, name: String, defaultValue: Byte): Byte {
        var value: Byte = defaultValue
        InputStreamReader(inStream).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextInt().toByte()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Reads from an in-memory JSON text; input that is not an object throws from nextName.
     */
    fun optByte(json: String, name: String, defaultValue: Byte): Byte {
        var value: Byte = defaultValue
        StringReader(json).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextInt().toByte()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Same scan as optInt, truncating to a short: 40000 becomes 40000 - 65536 = -25536.
     */
    fun optShort(reader: JsonReader, name: String, defaultValue: Short): Short {
        var value: Short = defaultValue
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject()
        }
        while (reader.hasNext()) {
            if (name == reader.nextName()) {
                value = reader.nextInt().toShort()
                break
            } else {
                reader.skipValue()
            }
        }
        // 试探性处理一下
        if (reader.peek() == JsonToken.END_OBJECT) {
            reader.endObject()
        }
        return value
    }

    /**
     * Builds and closes its own JsonReader, closing the given Reader with it.
     */
    fun optShort(reader: Reader, name: String, defaultValue: Short): Short {
        var value: Short = defaultValue
        JsonReader(reader).use { reader ->
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
            }
            while (reader.hasNext()) {
                if (name == reader.nextName()) {
                    value = reader.nextInt().toShort()
                    break
                } else {
                    reader.skipValue()
                }
            }
            // 试探性处理一下
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject()
            }
        }
        return value
    }

    /**
     * Closes the caller's stream on return; decoding uses the platform default charset.
     */
    fun optShort(inStream: InputStream, name: String, defaultValue: Short): Short {
        var value: Short = defaultValue
        InputStreamReader(inStream).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextInt().toShort()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Reads from an in-memory JSON text; a missing name returns defaultValue without conversion.
     */
    fun optShort(json: String, name: String, defaultValue: Short): Short {
        var value: Short = defaultValue
        StringReader(json).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextInt().toShort()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Same scan, reading with nextLong. Integers across the full Long range are accepted, while a
     * fractional value such as 2.5 throws NumberFormatException.
     */
    fun optLong(reader: JsonReader, name: String, defaultValue: Long): Long {
        var value: Long = defaultValue
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject()
        }
        while (reader.hasNext()) {
            if (name == reader.nextName()) {
                value = reader.nextLong()
                break
            } else {
                reader.skipValue()
            }
        }
        // 试探性处理一下
        if (reader.peek() == JsonToken.END_OBJECT) {
            reader.endObject()
        }
        return value
    }

    /**
     * Builds and closes its own JsonReader, closing the given Reader with it.
     */
    fun optLong(reader: Reader, name: String, defaultValue: Long): Long {
        var value: Long = defaultValue
        JsonReader(reader).use { reader ->
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
            }
            while (reader.hasNext()) {
                if (name == reader.nextName()) {
                    value = reader.nextLong()
                    break
                } else {
                    reader.skipValue()
                }
            }
            // 试探性处理一下
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject()
            }
        }
        return value
    }

    /**
     * Closes the caller's stream on return; decoding uses the platform default charset.
     */
    fun optLong(inStream: InputStream, name: String, defaultValue: Long): Long {
        var value: Long = defaultValue
        InputStreamReader(inStream).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextLong()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Reads from an in-memory JSON text; only top-level members of the object are searched.
     */
    fun optLong(json: String, name: String, defaultValue: Long): Long {
        var value: Long = defaultValue
        StringReader(json).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextLong()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Same scan, reading a double and narrowing it: 0.1 becomes about 0.100000001, and a double
     * beyond Float range becomes infinity.
     */
    fun optFloat(reader: JsonReader, name: String, defaultValue: Float): Float {
        var value: Float = defaultValue
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject()
        }
        while (reader.hasNext()) {
            if (name == reader.nextName()) {
                value = reader.nextDouble().toFloat()
                break
            } else {
                reader.skipValue()
            }
        }
        // 试探性处理一下
        if (reader.peek() == JsonToken.END_OBJECT) {
            reader.endObject()
        }
        return value
    }

    /**
     * Builds and closes its own JsonReader, closing the given Reader with it.
     */
    fun optFloat(reader: Reader, name: String, defaultValue: Float): Float {
        var value: Float = defaultValue
        JsonReader(reader).use { reader ->
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
            }
            while (reader.hasNext()) {
                if (name == reader.nextName()) {
                    value = reader.nextDouble().toFloat()
                    break
                } else {
                    reader.skipValue()
                }
            }
            // 试探性处理一下
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject()
            }
        }
        return value
    }

    /**
     * Closes the caller's stream on return; decoding uses the platform default charset.
     */
    fun optFloat(inStream: InputStream, name: String, defaultValue: Float): Float {
        var value: Float = defaultValue
        InputStreamReader(inStream).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextDouble().toFloat()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Reads from an in-memory JSON text; a JSON null under the name throws instead of yielding the
     * default.
     */
    fun optFloat(json: String, name: String, defaultValue: Float): Float {
        var value: Float = defaultValue
        StringReader(json).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextDouble().toFloat()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Same scan, reading with nextDouble, which also parses a quoted number such as "2.5".
     */
    fun optDouble(reader: JsonReader, name: String, defaultValue: Double): Double {
        var value: Double = defaultValue
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject()
        }
        while (reader.hasNext()) {
            if (name == reader.nextName()) {
                value = reader.nextDouble()
                break
            } else {
                reader.skipValue()
            }
        }
        // 试探性处理一下
        if (reader.peek() == JsonToken.END_OBJECT) {
            reader.endObject()
        }
        return value
    }

    /**
     * Builds and closes its own JsonReader, closing the given Reader with it.
     */
    fun optDouble(reader: Reader, name: String, defaultValue: Double): Double {
        var value: Double = defaultValue
        JsonReader(reader).use { reader ->
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
            }
            while (reader.hasNext()) {
                if (name == reader.nextName()) {
                    value = reader.nextDouble()
                    break
                } else {
                    reader.skipValue()
                }
            }
            // 试探性处理一下
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject()
            }
        }
        return value
    }

    /**
     * Closes the caller's stream on return; decoding uses the platform default charset.
     */
    fun optDouble(inStream: InputStream, name: String, defaultValue: Double): Double {
        var value: Double = defaultValue
        InputStreamReader(inStream).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextDouble()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Reads from an in-memory JSON text; the first member with the name decides the result.
     */
    fun optDouble(json: String, name: String, defaultValue: Double): Double {
        var value: Double = defaultValue
        StringReader(json).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextDouble()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Same scan, reading with nextBoolean, which accepts only the literals true and false; a
     * string "true" throws instead of converting.
     */
    fun optBoolean(reader: JsonReader, name: String, defaultValue: Boolean): Boolean {
        var value: Boolean = defaultValue
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject()
        }
        while (reader.hasNext()) {
            if (name == reader.nextName()) {
                value = reader.nextBoolean()
                break
            } else {
                reader.skipValue()
            }
        }
        // 试探性处理一下
        if (reader.peek() == JsonToken.END_OBJECT) {
            reader.endObject()
        }
        return value
    }

    /**
     * Builds and closes its own JsonReader, closing the given Reader with it.
     */
    fun optBoolean(reader: Reader, name: String, defaultValue: Boolean): Boolean {
        var value: Boolean = defaultValue
        JsonReader(reader).use { reader ->
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
            }
            while (reader.hasNext()) {
                if (name == reader.nextName()) {
                    value = reader.nextBoolean()
                    break
                } else {
                    reader.skipValue()
                }
            }
            // 试探性处理一下
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject()
            }
        }
        return value
    }

    /**
     * Closes the caller's stream on return; decoding uses the platform default charset.
     */
    fun optBoolean(inStream: InputStream, name: String, defaultValue: Boolean): Boolean {
        var value: Boolean = defaultValue
        InputStreamReader(inStream).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextBoolean()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Reads from an in-memory JSON text; when the name is absent the result is defaultValue.
     */
    fun optBoolean(json: String, name: String, defaultValue: Boolean): Boolean {
        var value: Boolean = defaultValue
        StringReader(json).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextBoolean()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Same scan, keeping only the first character of the string value: "yes" gives 'y', and a
     * zero-length string throws ArrayIndexOutOfBoundsException.
     */
    fun optChar(reader: JsonReader, name: String, defaultValue: Char): Char {
        var value: Char = defaultValue
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject()
        }
        while (reader.hasNext()) {
            if (name == reader.nextName()) {
                value = reader.nextString().toCharArray()[0]
                break
            } else {
                reader.skipValue()
            }
        }
        // 试探性处理一下
        if (reader.peek() == JsonToken.END_OBJECT) {
            reader.endObject()
        }
        return value
    }

    /**
     * Builds and closes its own JsonReader, closing the given Reader with it.
     */
    fun optChar(reader: Reader, name: String, defaultValue: Char): Char {
        var value: Char = defaultValue
        JsonReader(reader).use { reader ->
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
            }
            while (reader.hasNext()) {
                if (name == reader.nextName()) {
                    value = reader.nextString().toCharArray()[0]
                    break
                } else {
                    reader.skipValue()
                }
            }
            // 试探性处理一下
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject()
            }
        }
        return value
    }

    /**
     * Closes the caller's stream on return; decoding uses the platform default charset.
     */
    fun optChar(inStream: InputStream, name: String, defaultValue: Char): Char {
        var value: Char = defaultValue
        InputStreamReader(inStream).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextString().toCharArray()[0]
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Reads from an in-memory JSON text; a numeric value is taken as its text, so 42 gives '4'.
     */
    fun optChar(json: String, name: String, defaultValue: Char): Char {
        var value: Char = defaultValue
        StringReader(json).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextString().toCharArray()[0]
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Same scan, reading with nextString, which returns numbers as text, so 12 gives "12". A
     * nested object, array or JSON null under the name throws.
     */
    fun optString(reader: JsonReader, name: String, defaultValue: String): String {
        var value: String = defaultValue
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject()
        }
        while (reader.hasNext()) {
            if (name == reader.nextName()) {
                value = reader.nextString()
                break
            } else {
                reader.skipValue()
            }
        }
        // 试探性处理一下
        if (reader.peek() == JsonToken.END_OBJECT) {
            reader.endObject()
        }
        return value
    }

    /**
     * Builds and closes its own JsonReader, closing the given Reader with it.
     */
    fun optString(reader: Reader, name: String, defaultValue: String): String {
        var value: String = defaultValue
        JsonReader(reader).use { reader ->
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
            }
            while (reader.hasNext()) {
                if (name == reader.nextName()) {
                    value = reader.nextString()
                    break
                } else {
                    reader.skipValue()
                }
            }
            // 试探性处理一下
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject()
            }
        }
        return value
    }

    /**
     * Closes the caller's stream on return; decoding uses the platform default charset.
     */
    fun optString(inStream: InputStream, name: String, defaultValue: String): String {
        var value: String = defaultValue
        InputStreamReader(inStream).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextString()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }

    /**
     * Reads from an in-memory JSON text; only top-level members of the object are compared against
     * name.
     */
    fun optString(json: String, name: String, defaultValue: String): String {
        var value: String = defaultValue
        StringReader(json).use { reader ->
            JsonReader(reader).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                }
                while (reader.hasNext()) {
                    if (name == reader.nextName()) {
                        value = reader.nextString()
                        break
                    } else {
                        reader.skipValue()
                    }
                }
                // 试探性处理一下
                if (reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject()
                }
            }
        }
        return value
    }
}
