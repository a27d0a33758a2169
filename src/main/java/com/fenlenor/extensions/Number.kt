/*
 * Converts between numbers, byte arrays and hex strings, and between Android display units.
 * Writing sizes the value with numberToByteArrayLen and puts it through a ByteBuffer wrapped over
 * the target array. Reading copies bytes into a new ByteBuffer, flips it and passes a read-only
 * view to a parse lambda, so toNumber and hex2Number leave the result type to the caller. Hex text
 * is decoded two characters per byte after isHexNumber checks it. The unit helpers read the given
 * Context's display metrics, by default from ContextHolder.get(), and the pt helpers call
 * ScreenFitHelper.resetDensity first.
 */
package com.fenlenor.extensions

import android.content.Context
import android.util.TypedValue
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.ScreenFitHelper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/**
 * 将16进制字符串从末尾开始进行分组，
 * 比如 "1234567890" 如果每四个一组，则会变成 "12 3456 7890"
 * @param len 多少个字符一组
 */
fun String.hexFormat(len: Int = 2): String {
    // Counts characters since the last space. The fold lambda changes it, so groups are counted
    // from the end of the string. If len is zero or negative the counter never equals it, and no
    // spaces are added.
    var charsInGroup = 0
    // Walks from the last index to the first, putting each character in front and adding a space
    // in front when a group fills. For "1234567890" with len 4 this builds " 7890", then " 3456
    // 7890", then "12 3456 7890". trim removes the leading space left when the length is an exact
    // multiple of len.
    return (lastIndex downTo 0).fold("") { acc, index ->
        charsInGroup++
        if (charsInGroup == len) {
            charsInGroup = 0
            " ${this[index]}$acc"
        } else {
            "${this[index]}$acc"
        }
    }.trim()
}

/**
 * Masks to the unsigned value first, so (-1).toByte() gives "ff" and not "ffffffff".
 */
fun Byte.toHex(): String = Integer.toHexString(this.toUnsignedInt()).padStart(2, '0')

/**
 * Masks to 0..65535 but pads only to two digits, so 0x5 gives "05" and 0x1234 gives "1234".
 */
fun Short.toHex(): String = Integer.toHexString(this.toUnsignedInt()).padStart(2, '0')

/**
 * Negative values come out as eight two's-complement digits, so -1 gives "ffffffff". Other values
 * are padded to at least four digits, so 255 gives "00ff".
 */
fun Int.toHex(): String = Integer.toHexString(this).padStart(4, '0')

/**
 * Negative values give sixteen digits, and other values are padded to at least eight.
 */
fun Long.toHex(): String = java.lang.Long.toHexString(this).padStart(8, '0')

/**
 * Uses Java's hexadecimal floating-point text and not the bit pattern, so 1.0f gives "0x1.0p0".
 */
fun Float.toHex(): String = java.lang.Float.toHexString(this)

fun Double.toHex(): String = java.lang.Double.toHexString(this)


/**
 * 根据Number的类型，来判断该类型占用多少个字节
 */
fun numberToByteArrayLen(num: Number): Int {
    // The byte counts match the ByteBuffer put and get widths. Long, Double and any other Number
    // type all get 8.
    return when (num) {
        is Byte -> 1
        is Short -> 2
        is Int, is Float -> 4
        else -> 8
    }
}

/**
 * 将Number转换成字节数组，依次放入到 bytes 数组中
 * @param bytes 为要存数据的数组
 * @param offset 是偏移量
 * @param order 顺序是高位在前（Big endian）、还是低位在前（Little endian）
 * @return 返回填充到数组的内容占多少个字节
 */
fun Number.toByteArray(bytes: ByteArray, offset: Int = 0, order: ByteOrder = ByteOrder.BIG_ENDIAN): Int {
    val len = numberToByteArrayLen(this)
    // The whole value must fit inside bytes from offset onward. An Int going into an 8-byte array
    // is accepted at offset 4 and rejected at offset 5.
    require(offset in 0..(bytes.size - len)) { "offset = $offset, array length = ${bytes.size}" }
    // The wrapped buffer shares the caller's array, starts at offset and is limited to len bytes,
    // so the put writes straight into bytes in the given order.
    val byteBuffer = ByteBuffer.wrap(bytes, offset, len).order(order)
    when (this) {
        is Byte -> byteBuffer.put(this)
        is Short -> byteBuffer.putShort(this)
        is Int -> byteBuffer.putInt(this)
        is Long -> byteBuffer.putLong(this)
        is Float -> byteBuffer.putFloat(this)
        is Double -> byteBuffer.putDouble(this)
    }
    // Returning the width lets callers move their offset forward when they pack several values in
    // a row.
    return len
}

/**
 * 将Number转换成字节数组，
 * @param order 顺序是高位在前（Big endian）、还是低位在前（Little endian）
 * @return 返回Number的字节数组
 */
fun Number.toByteArray(order: ByteOrder = ByteOrder.BIG_ENDIAN): ByteArray =
    ByteArray(numberToByteArrayLen(this)).apply { toByteArray(this, 0, order) }

/**
 * 将字节数组片段，转换成数字类型（注意：不是强制转换）。
 * 具体的过程是：声明一个与数组长度一样的 ByteBuffer，然后存入数组，读取结果。
 * 所以，数组长度，也就是缓冲区的长度，读取结果是根据泛型的类型来决定。
 *
 * @param offset 是偏移量
 * @param length 是读取的字节的个数，默认是读全部的元素；
 *                  如果是 Byte，那么len就不能超过1，如果超过，则只能读到1的长度；
 *                  如果是 Short，那么len就不能超过2，如果超过，则只能读到2的长度；
 *                  如果是 Int 或者 Float，那么len就不能超过4，如果超过，则只能读到4的长度；
 *                  如果是 Long 或者 Double，那么len就不能超过8，如果超过，则只能读到8的长度；
 * @param order 顺序是高位在前（Big endian）、还是低位在前（Little endian）
 * @return 根据泛型的类型，返回不同的数值
 */
inline fun <R : Number> ByteArray.toNumber(
    offset: Int = 0,
    length: Int = size,
    order: ByteOrder = ByteOrder.BIG_ENDIAN,
    parse: ByteBuffer.() -> R
): R {
    // For toInt at offset 2 on a 5-byte array, 2 is greater than 5 - 4, so this throws before
    // anything is copied.
    require(offset in 0..(size - length)) { "offset = $offset, length = $length, array length = $size" }
    // The buffer is sized to the whole array and not to length. After the flip its limit equals
    // length, so a parse lambda that reads more bytes than length throws BufferUnderflowException.
    val byteBuffer = ByteBuffer.allocate(size).order(order)
    byteBuffer.put(this, offset, length)
    byteBuffer.flip()
    // Bytes 00 00 01 00 read by toInt give 256 in big endian and 65536 in little endian.
    return parse.invoke(byteBuffer.asReadOnlyBuffer())
}

/**
 * Reads exactly two bytes, so the array needs at least offset + 2 bytes.
 */
fun ByteArray.toShort(offset: Int = 0, order: ByteOrder = ByteOrder.BIG_ENDIAN): Short =
    toNumber(offset, 2, order) { short }

fun ByteArray.toInt(offset: Int = 0, order: ByteOrder = ByteOrder.BIG_ENDIAN): Int =
    toNumber(offset, 4, order) { int }

fun ByteArray.toLong(offset: Int = 0, order: ByteOrder = ByteOrder.BIG_ENDIAN): Long =
    toNumber(offset, 8, order) { long }

fun ByteArray.toFloat(offset: Int = 0, order: ByteOrder = ByteOrder.BIG_ENDIAN): Float =
    toNumber(offset, 4, order) { float }

fun ByteArray.toDouble(offset: Int = 0, order: ByteOrder = ByteOrder.BIG_ENDIAN): Double =
    toNumber(offset, 8, order) { double }

fun ByteArray.toHex(offset: Int = 0, len: Int = size): String {
    require(offset in 0..(size - len)) { "offset = $offset, len = $len, array length = $size" }
    // Each byte becomes two lowercase digits, so [0x0A, 0xFF] gives "0aff". An empty range gives
    // "".
    return (offset until offset + len).joinToString("") { this[it].toHex() }
}

/**
 * The lookup ignores case, so 'A' and 'a' both give 10. Any character that is not hex gives -1.
 */
fun Char.hex2Int(): Int = "0123456789abcdef".indexOf(this, 0, true)

/**
 * 字符串是否全是HEX
 * @param offset 从第几个字符开始算
 * @param len 检测的长度
 */
fun String.isHexNumber(offset: Int = 0, len: Int = this.length): Boolean {
    // The range check runs before the odd-length test, so an offset out of range throws
    // IllegalArgumentException and does not return false.
    require(offset in 0..(this.length - len)) { "offset = $offset, len= $len, string length = ${this.length}" }
    // 长度必须为偶数，否则无法解析
    if (len % 2 != 0) return false
    // A zero length skips the loop, so an empty range counts as hex.
    for (i in 0 until len) {
        val c = this[i + offset]
        if (c.hex2Int() == -1) {
            return false
        }
    }
    return true
}

/**
 * 将 16进制 字符串转换特定的数字，但是不能转换超出 实际要转换的 类型占字节 大小的数据。
 * 例如：如果要转换成 [Byte] 类型，则只能传入 2个字符的HEX，不能多也不能少，多了也不会从前面删除或者忽略
 */
inline fun <R : Number> String.hex2Number(offset: Int, length: Int, order: ByteOrder, parse: ByteBuffer.() -> R): R {
    // isHexNumber's own range check fires first when offset or length is out of range. An odd
    // length or a character that is not hex fails here.
    require(this.isHexNumber(offset, length)) { "${this.substring(offset, offset + length)} is not HEX" }
    val byteArray = ByteArray(length / 2)
    for (i in byteArray.indices) {
        val j = offset + i * 2
        // The first character gives the high nibble and the second gives the low nibble, so "1a"
        // gives (1 shl 4) or 10 = 26.
        byteArray[i] = ((this[j].hex2Int() shl 4) or (this[j + 1].hex2Int())).toByte()
    }
    // The buffer is exactly length / 2 bytes, with no padding. With LITTLE_ENDIAN, "01000000"
    // passed to hex2Int gives 1.
    val byteBuffer = ByteBuffer.allocate(length / 2).order(order)
    byteBuffer.put(byteArray, 0, length / 2)
    byteBuffer.flip()
    return parse.invoke(byteBuffer.asReadOnlyBuffer())
}
/**
 * 将 16进制 字符串转换特定的数字，但是不能转换超出 实际要转换的 类型占字节 大小的数据。
 * 例如：如果要转换成 Int 类型，则只能传入 8个字符的HEX，不能多也不能少，多了也不会从前面删除或者忽略
 */
fun String.hex2Byte(offset: Int = 0, order: ByteOrder = ByteOrder.BIG_ENDIAN): Byte =
    hex2Number(offset, length = 2, order = order) { get() }
/**
 * 将 16进制 字符串转换特定的数字，但是不能转换超出 实际要转换的 类型占字节 大小的数据。
 * 例如：如果要转换成 Int 类型，则只能传入 8个字符的HEX，不能多也不能少，多了也不会从前面删除或者忽略
 */
fun String.hex2Short(offset: Int = 0, order: ByteOrder = ByteOrder.BIG_ENDIAN): Short =
    hex2Number(offset, length = 4, order = order) { short }
/**
 * 将 16进制 字符串转换特定的数字，但是不能转换超出 实际要转换的 类型占字节 大小的数据。
 * 例如：如果要转换成 Int 类型，则只能传入 8个字符的HEX，不能多也不能少，多了也不会从前面删除或者忽略
 */
fun String.hex2Int(offset: Int = 0, order: ByteOrder = ByteOrder.BIG_ENDIAN): Int =
    hex2Number(offset, length = 8, order = order) { int }
/**
 * 将 16进制 字符串转换特定的数字，但是不能转换超出 实际要转换的 类型占字节 大小的数据。
 * 例如：如果要转换成 Int 类型，则只能传入 8个字符的HEX，不能多也不能少，多了也不会从前面删除或者忽略
 */
fun String.hex2Long(offset: Int = 0, order: ByteOrder = ByteOrder.BIG_ENDIAN): Long =
    hex2Number(offset, length = 16, order = order) { long }
/**
 * 将 16进制 字符串转换特定的数字，但是不能转换超出 实际要转换的 类型占字节 大小的数据。
 * 例如：如果要转换成 Float 类型，则只能传入 8个字符的HEX，不能多也不能少，多了也不会从前面删除或者忽略
 */
fun String.hex2Float(offset: Int = 0, order: ByteOrder = ByteOrder.BIG_ENDIAN): Float =
    hex2Number(offset, length = 8, order = order) { float }
/**
 * 将 16进制 字符串转换特定的数字，但是不能转换超出 实际要转换的 类型占字节 大小的数据。
 * 例如：如果要转换成 Double 类型，则只能传入 16个字符的HEX，不能多也不能少，多了也不会从前面删除或者忽略
 */
fun String.hex2Double(offset: Int = 0, order: ByteOrder = ByteOrder.BIG_ENDIAN): Double =
    hex2Number(offset, length = 16, order = order) { double }

/**
 * Keeps only the low eight bits, so -1 becomes 255 and 127 stays 127.
 */
fun Byte.toUnsignedInt(): Int =
    this.toInt() and 0xff

fun Short.toUnsignedInt(): Int =
    this.toInt() and 0xffff

/**
 * applyDimension multiplies by density, and the result is rounded. At density 2.75, the value 10
 * gives 27.5, which rounds to 28.
 */
fun Int.dp2px(context: Context = ContextHolder.get()) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), context.resources.displayMetrics).roundToInt()

/**
 * Divides by density and rounds, so 10 px at density 3 gives 3.33, returned as 3.
 */
fun Int.px2dp(context: Context = ContextHolder.get()) =
    (this / context.resources.displayMetrics.density).roundToInt()

/**
 * scaledDensity includes the font scale, so this differs from px2dp when that scale is not 1.
 */
fun Int.px2sp(context: Context = ContextHolder.get()) =
    (this / context.resources.displayMetrics.scaledDensity).roundToInt()

fun Int.sp2px(context: Context = ContextHolder.get()) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.toFloat(), context.resources.displayMetrics).roundToInt()

fun Int.pt2px(context: Context = ContextHolder.get()) =
    run {
        // resetDensity runs before the same context's metrics are read, so the pt conversion uses
        // the metrics as they stand after that call.
        ScreenFitHelper.resetDensity(context)
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, this.toFloat(), context.resources.displayMetrics).roundToInt()
    }

/**
 * The value is rounded twice, once to pixels and once to sp, so small sizes can be off by one.
 */
fun Int.pt2sp(context: Context = ContextHolder.get()) =
    pt2px(context).px2sp(context) // 根据原始 pt 数值, 计算实际的 px 像素值, 然后根据 px 像素值, 计算文字大小 sp

/**
 * The Float versions return the value without rounding.
 */
fun Float.dp2px(context: Context = ContextHolder.get()) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, context.resources.displayMetrics)

fun Float.px2dp(context: Context = ContextHolder.get()) =
    this / context.resources.displayMetrics.density

fun Float.px2sp(context: Context = ContextHolder.get()) =
    this / context.resources.displayMetrics.scaledDensity

fun Float.sp2px(context: Context = ContextHolder.get()) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this, context.resources.displayMetrics)

fun Float.pt2px(context: Context = ContextHolder.get()) =
    run {
        // As in the Int version, the density call comes before the conversion.
        ScreenFitHelper.resetDensity(context)
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, this, context.resources.displayMetrics)
    }

/**
 * Neither step rounds here, unlike the Int version.
 */
fun Float.pt2sp(context: Context = ContextHolder.get()) =
    pt2px(context).px2sp(context) // 根据原始 pt 数值, 计算实际的 px 像素值, 然后根据 px 像素值, 计算文字大小 sp
