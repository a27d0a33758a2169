/*
 * Parses a route pattern such as "user/?id=I&tags=-[LS" into a normalized path and a list of typed
 * Arg specs. Incoming routes are then checked against that pattern and their query values copied
 * into a Bundle. isMatch compares the normalized paths and validates each declared argument's
 * value by its type code. putParameterToBundle converts the present values and stores them under
 * each argument's name. Because putValue parses with throwing conversions, a route should pass
 * isMatch before it is passed to putParameterToBundle.
 */
package com.fenlenor.router

import android.net.Uri
import android.os.Bundle

class Rule(route: String) {
    // Type codes: B byte, S short, I int, J long, F float, D double, C char, LS string, Z boolean.
    // A leading "[" marks a comma-separated array of that type.
    class Arg(val name: String, val type: String, val optional: Boolean) {
        private val isArray = type.startsWith("[")
        /**
         * An unrecognized code falls back to LS, so "[q" becomes a string array, while "[i" is
         * uppercased to an int array.
         */
        private val realType: String = (if (isArray) type.removePrefix("[") else type)
            .uppercase().let { if (it in allTypes) it else "LS" }

        fun isMatch(value: String): Boolean {
            return if (isArray) {
                val values = elements(value).ifEmpty {
                    return true
                }
                // Each element must parse on its own, so "1,x" fails an "[I" argument. An empty
                // value splits into one empty element, which only LS accepts.
                for (v in values) {
                    if (!isElementMatch(v)) return false
                }
                true
            } else {
                // A scalar is decoded as a whole, so "%2C" simply becomes a comma inside the
                // value.
                isElementMatch(Uri.decode(value))
            }
        }

        private fun isElementMatch(value: String): Boolean {
            // For Z, only the exact strings "T" and "F" are accepted, so "t" or "true" fail.
            return when (realType) {
                "B" -> value.toByteOrNull() != null
                "S" -> value.toShortOrNull() != null
                "I" -> value.toIntOrNull() != null
                "J" -> value.toLongOrNull() != null
                "F" -> value.toFloatOrNull() != null
                "D" -> value.toDoubleOrNull() != null
                "C" -> value.length == 1
                "LS" -> true
                "Z" -> value == "T" || value == "F"
                else -> false
            }
        }

        /**
         * Expects a value that already passed isMatch; otherwise toInt and the other conversions
         * throw, and C throws on an empty element.
         */
        fun putValue(value: String, bundle: Bundle) {
            if (isArray) {
                when (realType) {
                    "B" -> bundle.putByteArray(name, elements(value).map { it.toByte() }.toByteArray())
                    "S" -> bundle.putShortArray(name, elements(value).map { it.toShort() }.toShortArray())
                    "I" -> bundle.putIntArray(name, elements(value).map { it.toInt() }.toIntArray())
                    "J" -> bundle.putLongArray(name, elements(value).map { it.toLong() }.toLongArray())
                    "F" -> bundle.putFloatArray(name, elements(value).map { it.toFloat() }.toFloatArray())
                    "D" -> bundle.putDoubleArray(name, elements(value).map { it.toDouble() }.toDoubleArray())
                    "C" -> bundle.putCharArray(name, elements(value).map { it.first() }.toCharArray())
                    "LS" -> bundle.putStringArray(name, elements(value).toTypedArray())
                    "Z" -> bundle.putBooleanArray(name, elements(value).map { it == "T" }.toBooleanArray())
                }
            } else {
                val value = Uri.decode(value)
                when (realType) {
                    "B" -> bundle.putByte(name, value.toByte())
                    "S" -> bundle.putShort(name, value.toShort())
                    "I" -> bundle.putInt(name, value.toInt())
                    "J" -> bundle.putLong(name, value.toLong())
                    "F" -> bundle.putFloat(name, value.toFloat())
                    "D" -> bundle.putDouble(name, value.toDouble())
                    "C" -> bundle.putChar(name, value.first())
                    "LS" -> bundle.putString(name, value)
                    "Z" -> bundle.putBoolean(name, value == "T")
                }
            }
        }

        /**
         * Splitting before decoding keeps an encoded "%2C" as a literal comma inside a single
         * element.
         */
        private fun elements(value: String): List<String> = value.split(",").map { Uri.decode(it) }

        companion object {
            private val allTypes = arrayOf("B", "S", "I", "J", "F", "D", "C", "LS", "Z")
        }
    }

    val path = getPath(route)
    val args = getArgs(route)

    private fun getPath(route: String): String {
        // For example, "/home/?a=I" becomes "home".
        return route.removePrefix("/").substringBefore("?").removeSuffix("/")
    }

    private fun getArgInfos(route: String): Map<String, String?> {
        // A route without "?" yields an empty map. A pair like "a=b=c" keeps only "b", and a
        // repeated key keeps its last value.
        return route.substringAfter("?", "").split("&").filter { it.isNotBlank() }
            .map { it.split("=") }
            .associate {
                val (k, v) = if (it.size == 1) it[0] to null else it[0] to it[1]
                k to v
            }
    }

    // A type prefixed with "-" marks the argument as optional.
    private fun getArgs(route: String): List<Arg> {
        val argInfos = getArgInfos(route)
        return argInfos.map { (k, v) ->
            if (v.isNullOrBlank()) {
                // Both "?name" and "name=" declare a required string argument.
                Arg(name = k, optional = false, type = "LS")
            } else {
                // "-" alone gives an optional LS argument, and "-I" gives an optional int.
                val type = v.removePrefix("-").ifBlank { null } ?: "LS"
                val optional = v.startsWith("-")
                Arg(name = k, optional = optional, type = type)
            }
        }
    }

    fun isMatch(route: String): Boolean {
        if (path != getPath(route)) return false
        val argInfos = getArgInfos(route)
        // An incoming route with no query matches on path alone, even if the rule declares
        // required arguments.
        if (argInfos.isNotEmpty()) {
            for (arg in args) {
                val value = argInfos[arg.name]
                // A missing key passes only for optional args, and query keys the rule doesn't
                // declare are ignored.
                val isMatch = if (value == null) arg.optional else arg.isMatch(value)
                if (!isMatch) return false
            }
            return true
        } else {
            return true
        }
    }

    fun putParameterToBundle(route: String, bundle: Bundle) {
        val argInfos = getArgInfos(route)
        for (arg in args) {
            val value = argInfos[arg.name]
            // A missing optional argument leaves no entry in the Bundle.
            if (value != null) {
                // Arg decodes percent-escapes per element, after splitting, in isMatch and putValue.
                arg.putValue(value = value, bundle = bundle)
            }
        }
    }
}
