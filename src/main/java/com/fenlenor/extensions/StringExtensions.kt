/*
 * Turns C-style escape sequences into characters with a single-pass state machine, and pulls a
 * file name, suffix or base name out of a path or URL string. Char.isNumber supplies the digit
 * test that the numeric escape branches rely on.
 */
package com.fenlenor.extensions

import java.io.StringWriter
import java.util.Locale

/**
 * Only radices 2, 8, 10 and 16 are recognised; any other radix makes every character a non-digit.
 * Hex digits match in either case.
 */
fun Char.isNumber(radix: Int): Boolean {
    return when (radix) {
        2 -> this == '0' || this == '1'
        8 -> this in '0'..'7'
        10 -> this in '0'..'9'
        16 -> this in '0'..'9' || this.lowercaseChar() in 'a'..'f'
        else -> false
    }
}

/**
 * Resolves C-style escape sequences (`\n`, `\t`, `\xHH`, `\uHHHH`, octal `\ooo`, ...) into their characters.
 */
fun String.unEscapeChar(): String {
    return StringWriter().use { out ->
        var escape = false
        // escapeRadix is -1 while no numeric escape is open; once it is set, later characters are
        // collected into octBuf until maxValidNumbers digits are read or a non-digit arrives.
        var escapeRadix = -1
        var maxValidNumbers = 0
        val octBuf = StringBuilder()
        for (char in this) {
            if (escape) {
                val lower = char.lowercaseChar()
                when {
                    escapeRadix != -1 -> {
                        if (lower.isNumber(escapeRadix)) {
                            octBuf.append(char)
                        }

                        // Example: "\x41B" collects 4 and 1, reaches the two-digit limit and
                        // writes 0x41 ('A'); B then goes through the ordinary path. For "\12z" the
                        // z ends octal 12, writing 10 (newline) before z.
                        if (octBuf.length == maxValidNumbers || !lower.isNumber(escapeRadix)) {
                            val terminated = !lower.isNumber(escapeRadix)
                            // An empty buffer, as in "\xg", parses to null, so nothing is written
                            // for the escape and only g is kept.
                            octBuf.toString().toIntOrNull(escapeRadix)?.let {
                                out.write(it)
                            }
                            octBuf.setLength(0)
                            escape = false
                            escapeRadix = -1
                            maxValidNumbers = 0
                            // A non-digit that ends the escape is handled as ordinary input.
                            if (terminated) {
                                if (char == '\\') escape = true else out.write(char.code)
                            }
                        }
                    }
                    lower == 'u' -> {
                        escapeRadix = 16
                        maxValidNumbers = 4
                    }
                    lower == 'x' -> {
                        escapeRadix = 16
                        maxValidNumbers = 2
                    }
                    // The first octal digit is part of the value, so it is stored before switching
                    // to radix 8 with a three-digit limit.
                    lower in '0'..'7' -> {
                        octBuf.append(lower)
                        escapeRadix = 8
                        maxValidNumbers = 3
                    }
                    else -> {
                        when (lower) {
                            '\\' -> out.write('\\'.code)
                            'b' -> out.write('\b'.code)
                            'n' -> out.write('\n'.code)
                            't' -> out.write('\t'.code)
                            'f' -> out.write(12)
                            'r' -> out.write('\r'.code)
                            'a' -> out.write(7)
                            '\'' -> out.write('\''.code)
                            'v' -> out.write(11)
                            '?' -> out.write('?'.code)
                            else -> out.write(char.code)
                        }
                        escape = false
                    }
                }
            } else {
                if (char == '\\') {
                    escape = true
                    continue
                }
                out.write(char.code)
            }
        }
        // A numeric escape still open at the end of input is written here; a lone trailing
        // backslash, or \x with no digits, writes nothing.
        if (octBuf.isNotEmpty()) {
            octBuf.toString().toIntOrNull(escapeRadix)?.let {
                out.write(it)
            }
        }
        out.toString()
    }
}

val String.isNetwork
    get() = startsWith("http://") || startsWith("https://")

/**
 * Cuts at the last dot; a dot at index 0, or no dot, keeps the whole string, so ".bashrc" stays as
 * it is and "a.b.txt" gives "a.b".
 */
fun String.nameWithoutExtension() = substring(
    0,
    lastIndexOf('.').let { if (it <= 0) length else it }
)

fun String.fileSuffix() = fileName()
    .substringAfterLast('.', "")
    .lowercase(Locale.getDefault())

/**
 * Last path segment, without a trailing query part.
 */
fun String.fileName() =
    substring(
        lastIndexOf('/').let { if (it == -1) 0 else it + 1 },
        lastIndexOf('?').let { if (it != -1 && it > lastIndexOf('/')) it else length }
    )
