/*
 * Head/tail decomposition and prepend operators for iterables, object arrays and each primitive
 * array type, so recursive code can split a sequence into its first element and the rest, then
 * rebuild it by putting an element in front. Every tail and prepend builds a new list or array and
 * leaves its receiver unchanged.
 */
package com.fenlenor.functional

/**
 * Throws NoSuchElementException on an empty iterable, while tail of an empty one returns an empty
 * list.
 */
fun <T> Iterable<T>.head(): T = this.first()
fun <T> Iterable<T>.tail(): List<T> = this.drop(1)

/**
 * The single element goes first, so 1 + listOf(2, 3) gives [1, 2, 3]; capacity is presized from
 * count().
 */
operator fun <T> T.plus(iterable: Iterable<T>): List<T> = ArrayList<T>(iterable.count() + 1).apply { add(this@plus); addAll(iterable) }
operator fun <T> Iterable<T>.plus(iterable: Iterable<T>): List<T> = ArrayList<T>(this.count() + iterable.count()).apply { addAll(this@plus); addAll(iterable) }

fun <T> Array<T>.head(): T = this.first()
/**
 * reified lets toTypedArray build an Array<T> from the dropped list.
 */
inline fun <reified T> Array<T>.tail(): Array<T> = this.drop(1).toTypedArray()

inline operator fun <reified T> T.plus(array: Array<T>): Array<T> = arrayOf(this) + array

operator fun Char.plus(array: CharArray): CharArray = charArrayOf(this) + array

operator fun Byte.plus(array: ByteArray): ByteArray = byteArrayOf(this) + array

operator fun Short.plus(array: ShortArray): ShortArray = shortArrayOf(this) + array

operator fun Int.plus(array: IntArray): IntArray = intArrayOf(this) + array

operator fun Long.plus(array: LongArray): LongArray = longArrayOf(this) + array

operator fun Float.plus(array: FloatArray): FloatArray = floatArrayOf(this) + array

operator fun Double.plus(array: DoubleArray): DoubleArray = doubleArrayOf(this) + array

operator fun Boolean.plus(array: BooleanArray): BooleanArray = booleanArrayOf(this) + array

fun CharArray.head(): Char = this.first()
/**
 * drop yields a boxed List<Char>, which is copied back into a CharArray.
 */
fun CharArray.tail(): CharArray = this.drop(1).toCharArray()

fun ByteArray.head(): Byte = this.first()
fun ByteArray.tail(): ByteArray = this.drop(1).toByteArray()

fun ShortArray.head(): Short = this.first()
fun ShortArray.tail(): ShortArray = this.drop(1).toShortArray()

fun IntArray.head(): Int = this.first()
fun IntArray.tail(): IntArray = this.drop(1).toIntArray()

fun LongArray.head(): Long = this.first()
fun LongArray.tail(): LongArray = this.drop(1).toLongArray()

fun FloatArray.head(): Float = this.first()
fun FloatArray.tail(): FloatArray = this.drop(1).toFloatArray()

fun DoubleArray.head(): Double = this.first()
fun DoubleArray.tail(): DoubleArray = this.drop(1).toDoubleArray()

fun BooleanArray.head(): Boolean = this.first()
fun BooleanArray.tail(): BooleanArray = this.drop(1).toBooleanArray()
