/*
 * Converts between Bundle and Map in both directions. toMap reads every key back out, and toBundle
 * picks a typed put method for each entry from the value's runtime type, testing the when branches
 * in order. Arrays and lists are typed by one sample element. Entries that match no branch,
 * including null values, are dropped without an error.
 */
package com.fenlenor.extensions

import android.os.Bundle
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import android.util.SparseArray
import java.io.Serializable

/**
 * Pairs each key with the value read through the untyped get; the keys are unique because keySet
 * is a set.
 */
fun Bundle.toMap() = keySet().map { Pair(it, get(it)) }.toMap()

fun Map<String, Any?>.toBundle() = Bundle().apply {
    for ((key, value) in this@toBundle) {
        // Branches are tried from top to bottom, so a value that is both Serializable and
        // Parcelable is stored with putSerializable, and a null or unmatched value never reaches
        // the bundle.
        when (value) {
            is Char -> putChar(key, value)
            is CharArray -> putCharArray(key, value)
            is CharSequence -> putCharSequence(key, value)
            is Boolean -> putBoolean(key, value)
            is BooleanArray -> putBooleanArray(key, value)
            is Short -> putShort(key, value)
            is ShortArray -> putShortArray(key, value)
            is Int -> putInt(key, value)
            is IntArray -> putIntArray(key, value)
            is Long -> putLong(key, value)
            is LongArray -> putLongArray(key, value)
            is Float -> putFloat(key, value)
            is FloatArray -> putFloatArray(key, value)
            is Double -> putDouble(key, value)
            is DoubleArray -> putDoubleArray(key, value)
            is String -> putString(key, value)
            is Serializable -> putSerializable(key, value)
            is Parcelable -> putParcelable(key, value)
            is SparseArray<*> -> {
                // The element type is judged from the entry stored under key 0, not from the first
                // entry by position; when key 0 is absent the lookup gives null and nothing is
                // stored.
                when (value[0]) {
                    is Parcelable -> {
                        @Suppress("UNCHECKED_CAST")
                        putSparseParcelableArray(key, value as SparseArray<out Parcelable>)
                    }
                }
            }
            is Array<*> -> {
                // Only the first element is checked, and an empty array gives null, so it is
                // skipped.
                when (value.firstOrNull()) {
                    is CharSequence -> {
                        @Suppress("UNCHECKED_CAST")
                        putCharSequenceArray(key, (value as Array<out CharSequence>))
                    }
                    is String -> {
                        @Suppress("UNCHECKED_CAST")
                        putStringArray(key, (value as Array<out String>))
                    }
                    is Parcelable -> {
                        @Suppress("UNCHECKED_CAST")
                        putParcelableArray(key, (value as Array<out Parcelable>))
                    }
                }
            }
            is ArrayList<*> -> {
                // Only the first element is checked because the list's type argument is erased at
                // runtime; an empty list is skipped.
                when (value.firstOrNull()) {
                    is CharSequence -> {
                        @Suppress("UNCHECKED_CAST")
                        putCharSequenceArrayList(key, (value as ArrayList<CharSequence>))
                    }
                    is Int -> {
                        @Suppress("UNCHECKED_CAST")
                        putIntegerArrayList(key, (value as ArrayList<Int>))
                    }
                    is String -> {
                        @Suppress("UNCHECKED_CAST")
                        putStringArrayList(key, (value as ArrayList<String>))
                    }
                    is Parcelable -> {
                        @Suppress("UNCHECKED_CAST")
                        putParcelableArrayList(key, (value as ArrayList<Parcelable>))
                    }
                }
            }
            is Size -> putSize(key, value)
            is SizeF -> putSizeF(key, value)
        }
    }
}
