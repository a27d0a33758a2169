package com.fenlenor.json

import android.util.JsonReader
import android.util.JsonWriter

/**
 * 自定义类型的 JSON 解析器，由 [JSONConvertFactory.addConvert] 注册
 */
interface JSONConvert<T> {

    fun writeJson(obj: T, writer: JsonWriter)

    fun readJson(reader: JsonReader): T?
}
